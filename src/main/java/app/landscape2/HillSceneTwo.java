/*
 * Builds the second hill landscape part on a winter-mode snow ground body, with house2 carrying
 * windows w1 and w2 and house3 carrying w1 through w4.
 */
package app.landscape2;

import landscape3.LandscapePart;

import landscape.element.SnowGroundBook;

import buildings.HousePart;

public final class HillSceneTwo extends LandscapePart {
    public HillSceneTwo(float scale) {
        super("hill2", null);
        // The scale doubles as the pseudo-Z depth value, so the two always match.
        setPseudoZ(scale);
        setScale(scale);
        SnowGroundBook body = new SnowGroundBook("body", scale);
        body.winterMode = true;
        HousePart house2 = new HousePart("house2", scale);
        house2.getWindows().add("w1");
        house2.getWindows().add("w2");
        addChild2(house2);
        HousePart house3 = new HousePart("house3", scale);
        house3.getWindows().add("w1");
        house3.getWindows().add("w2");
        house3.getWindows().add("w3");
        house3.getWindows().add("w4");
        addChild2(house3);
        addChild2(body);
    }
}
