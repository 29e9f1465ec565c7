/*
 * Copies an InstructionList in its constructor and writes it to a Parcel as a count followed by
 * one fixed-order record per instruction. CREATOR reads those records back in the same order,
 * choosing FinishInstruction, RoundaboutInstruction or plain Instruction by the sign. Writer and
 * reader must stay in step field by field, or every later read is shifted. Anything not in a
 * record, such as annotations, elevation and the Translation, comes back empty, NaN or null.
 */
package com.beldario.appid1900.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.graphhopper.util.FinishInstruction;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionAnnotation;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.RoundaboutInstruction;
import com.graphhopper.util.Translation;

import java.io.Serializable;

/**
 * A copy of a route's GraphHopper instructions that can be put into the instance state Bundle.
 * A Bundle parcels a List item by item, and GraphHopper's instructions are no parcel values, so
 * the list parcels itself: each instruction's sign, name, distance, time, points and roundabout
 * exit.
 */
public class MyInstructionList extends InstructionList implements Serializable, Parcelable {

    public MyInstructionList(InstructionList instructions, Translation tr) {
        // The source's size is only the initial capacity; addAll then fills the list.
        super(instructions.size(), tr);
        addAll(instructions);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(size());
        for (Instruction instruction : this) {
            out.writeInt(instruction.getSign());
            out.writeString(instruction.getName());
            out.writeDouble(instruction.getDistance());
            out.writeLong(instruction.getTime());
            PointList points = instruction.getPoints();
            // The point count comes first, then latitude and longitude per point, so three points
            // write one int and six doubles.
            out.writeInt(points.size());
            for (int i = 0; i < points.size(); i++) {
                out.writeDouble(points.getLatitude(i));
                out.writeDouble(points.getLongitude(i));
            }
            boolean roundabout = instruction instanceof RoundaboutInstruction;
            // Non-roundabouts write 0 and 0 too, so every record has the same layout.
            out.writeInt(roundabout ? ((RoundaboutInstruction) instruction).getExitNumber() : 0);
            out.writeInt(roundabout && ((RoundaboutInstruction) instruction).isExited() ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MyInstructionList> CREATOR = new Creator<MyInstructionList>() {
        @Override
        public MyInstructionList createFromParcel(Parcel in) {
            InstructionList instructions = new InstructionList(null);
            // Counts down the stored size, so a size of 0 gives an empty list.
            for (int n = in.readInt(); n > 0; n--) {
                int sign = in.readInt();
                String name = in.readString();
                double distance = in.readDouble();
                long time = in.readLong();
                PointList points = new PointList();
                for (int i = in.readInt(); i > 0; i--) {
                    // Java evaluates arguments left to right, so the first read is the latitude,
                    // which matches the write order.
                    points.add(in.readDouble(), in.readDouble());
                }
                int exitNumber = in.readInt();
                boolean exited = in.readInt() == 1;
                Instruction instruction;
                // A finish is rebuilt from its first point only, with NaN for the elevation that
                // was not stored.
                if (sign == Instruction.FINISH) {
                    instruction = new FinishInstruction(name, points.getLatitude(0), points.getLongitude(0), Double.NaN);
                } else if (sign == Instruction.USE_ROUNDABOUT) {
                    RoundaboutInstruction roundabout = new RoundaboutInstruction(sign, name,
                            InstructionAnnotation.EMPTY, points).setExitNumber(exitNumber);
                    // setExited is applied only when the stored flag was 1.
                    instruction = exited ? roundabout.setExited() : roundabout;
                } else {
                    instruction = new Instruction(sign, name, InstructionAnnotation.EMPTY, points);
                }
                // Distance and time are set after construction because the constructors take
                // neither.
                instructions.add(instruction.setDistance(distance).setTime(time));
            }
            // Rebuilt with a null Translation; the wrapping constructor copies the rebuilt
            // instructions into this subclass.
            return new MyInstructionList(instructions, null);
        }

        @Override
        public MyInstructionList[] newArray(int size) {
            return new MyInstructionList[size];
        }
    };
}
