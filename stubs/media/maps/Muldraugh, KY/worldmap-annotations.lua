-- Stand-in sample of the game's map annotations: a few labels.
local symbols = ...
local symbol
symbol = symbols:addUntranslatedText("MapLabel_StandinTown", "town", 10650.0, 10050.0)
symbol:setScale(2.0)
symbol = symbols:addUntranslatedText("MapLabel_Long_Lake", "water", 10530.5, 9925.0)
symbol:setRotation(15.0)
symbol = symbols:addUntranslatedText("MapLabel_NorthRoad", "road", 10800.0, 9950.0)
