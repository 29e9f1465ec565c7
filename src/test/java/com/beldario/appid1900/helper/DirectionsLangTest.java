/*
 * Checks that DirectionsLang, passed to GraphHopper's getTurnDescription, yields the English
 * phrase for each turn sign. " onto <street>" is added only when the instruction names a street.
 * The test also covers the arrival phrase and both roundabout phrases.
 */
package com.beldario.appid1900.helper;

import com.beldario.appid1900.TestHost;
import com.graphhopper.util.FinishInstruction;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionAnnotation;
import com.graphhopper.util.PointList;
import com.graphhopper.util.RoundaboutInstruction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DirectionsLangTest {

    @Test
    public void turnSignsReadAsTheNavigatorShowsThem() {
        DirectionsLang lang = new DirectionsLang(TestHost.app());
        // signs and texts are parallel arrays: texts[i] is the phrase expected for signs[i].
        int[] signs = {Instruction.CONTINUE_ON_STREET, Instruction.TURN_LEFT, Instruction.TURN_RIGHT,
                Instruction.TURN_SLIGHT_LEFT, Instruction.TURN_SLIGHT_RIGHT, Instruction.TURN_SHARP_LEFT,
                Instruction.TURN_SHARP_RIGHT, Instruction.KEEP_LEFT, Instruction.KEEP_RIGHT, Instruction.U_TURN_LEFT};
        String[] texts = {"continue", "turn left", "turn right", "turn slight left", "turn slight right",
                "turn sharp left", "turn sharp right onto Elm Street", "keep left", "keep right", "make a U-turn"};
        for (int i = 0; i < signs.length; i++) {
            // Only the sharp-right entry carries a street name. Every other instruction gets an
            // empty name, which must produce no "onto" suffix.
            String street = texts[i].endsWith("Elm Street") ? "Elm Street" : "";
            assertEquals(texts[i], new Instruction(signs[i], street, InstructionAnnotation.EMPTY, new PointList())
                    .getTurnDescription(lang));
        }
        assertEquals("continue onto Elm Street", new Instruction(Instruction.CONTINUE_ON_STREET, "Elm Street",
                InstructionAnnotation.EMPTY, new PointList()).getTurnDescription(lang));
        assertEquals("arrive at destination", new FinishInstruction(52.5, 13.4, 0).getTurnDescription(lang));
        RoundaboutInstruction roundabout = new RoundaboutInstruction(Instruction.USE_ROUNDABOUT, "Elm Street",
                InstructionAnnotation.EMPTY, new PointList());
        assertEquals("enter the roundabout", roundabout.getTurnDescription(lang));
        // setExitNumber and setExited return the instruction itself. The chain moves it from the
        // entering phrase to the exit phrase, with exit 2 and the street.
        assertEquals("at the roundabout, take exit 2 onto Elm Street",
                roundabout.setExitNumber(2).setExited().getTurnDescription(lang));
    }
}
