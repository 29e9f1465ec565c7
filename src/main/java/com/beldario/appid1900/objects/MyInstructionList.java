package com.beldario.appid1900.objects;

import com.graphhopper.util.InstructionList;
import com.graphhopper.util.Translation;

import java.io.Serializable;

/**
 * A copy of a route's GraphHopper instructions that can be put into the instance state Bundle.
 */
public class MyInstructionList extends InstructionList implements Serializable {

    public MyInstructionList(InstructionList instructions, Translation tr) {
        super(instructions.size(), tr);
        addAll(instructions);
    }
}
