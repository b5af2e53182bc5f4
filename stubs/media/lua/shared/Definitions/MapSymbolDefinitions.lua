-- Stand-in sample of the game's map symbol definitions.
local MapSymbolDefinitions = MapSymbolDefinitions.getInstance()
MapSymbolDefinitions:addTexture("House", "media/ui/LootableMaps/map_house.png", "Places")
MapSymbolDefinitions:addTexture("Tree", "media/ui/LootableMaps/map_tree.png")
