/*
 * Stand-in for the game's character description: the names.
 */
package zombie.characters;

public class SurvivorDesc {
    public String forename = "", surname = "";

    public String getForename() { return forename; }
    public String getSurname() { return surname; }
}
