/*
 * Stand-in for the game's framebuffer: a real OpenGL framebuffer with a colour texture and a
 * depth buffer, the size of its texture. Only usable on the render pass, with a context current.
 */
package zombie.core.textures;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class TextureFBO {
    private final Texture texture;
    private final int fbo;
    private int previous;

    /**
     * This stub makes its own colour texture at the given size and never links it to the Texture
     * passed in, which the game's framebuffer draws into instead.
     */
    public TextureFBO(Texture texture, boolean depth) {
        this.texture = texture;
        fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        int tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, texture.width, texture.height, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0);
        if (depth) {
            int rb = GL30.glGenRenderbuffers();
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, rb);
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH_COMPONENT24, texture.width, texture.height);
            GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, rb);
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void startDrawing(boolean clear, boolean clearDepth) {
        previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL11.glViewport(0, 0, texture.width, texture.height);
        if (clear) {
            GL11.glClearColor(0, 0, 0, 0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (clearDepth ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        }
    }

    public void endDrawing() { GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous); }
}
