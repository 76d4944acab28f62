/*
 * Builds the first hill landscape part: a winter-mode snow ground body and two houses, each with
 * windows w1 and w2. One scale value sizes every child and also sets the part's pseudo-Z.
 */
package app.landscape2;

import landscape3.LandscapePart;

import landscape.element.SnowGroundBook;

import buildings.HousePart;

public final class HillSceneOne extends LandscapePart {
    public HillSceneOne(float scale) {
        super("hill1", null);
        setPseudoZ(scale);
        setScale(scale);
        SnowGroundBook body = new SnowGroundBook("body", scale);
        body.winterMode = true;
        HousePart house1 = new HousePart("house1", scale);
        house1.getWindows().add("w1");
        house1.getWindows().add("w2");
        addChild2(house1);
        HousePart house2 = new HousePart("house2", scale);
        house2.getWindows().add("w1");
        house2.getWindows().add("w2");
        addChild2(house2);
        addChild2(body);
    }
}
