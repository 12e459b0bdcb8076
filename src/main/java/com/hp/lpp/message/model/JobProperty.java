package com.hp.lpp.message.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * The properties of one print job. Only the properties that are set are written to the target,
 * and a read fills in those the target returned.
 */
public class JobProperty {
    private short jobID;
    private final Map<JobPropertyFields, Integer> values = new EnumMap<>(JobPropertyFields.class);

    public short getJobID() {
        return jobID;
    }

    public void setJobID(short jobID) {
        this.jobID = jobID;
    }

    public void setNumCopies(byte numCopies) {
        setValue(JobPropertyFields.NUM_COPIES, numCopies & 0xFF);
    }

    /**
     * @param timestamp seconds since the epoch
     */
    public void setTimestamp(int timestamp) {
        setValue(JobPropertyFields.TIMESTAMP, timestamp);
    }

    /**
     * @param rgbColor the colour as 0xRRGGBB
     */
    public void setRgbColor(int rgbColor) {
        setValue(JobPropertyFields.RGB_COLOR, rgbColor);
    }

    public void setJobDirection(byte jobDirection) {
        setValue(JobPropertyFields.JOB_DIRECTION, jobDirection & 0xFF);
    }

    public void setLoopMode(byte loopMode) {
        setValue(JobPropertyFields.LOOP_MODE, loopMode & 0xFF);
    }

    public void setLoops(byte loops) {
        setValue(JobPropertyFields.LOOPS, loops & 0xFF);
    }

    public void setIntensity(byte intensity) {
        setValue(JobPropertyFields.INTENSITY, intensity & 0xFF);
    }

    public void setValue(JobPropertyFields field, int value) {
        values.put(field, value);
    }

    /**
     * @return the property's value, or null if it is not set
     */
    public Integer getValue(JobPropertyFields field) {
        return values.get(field);
    }
}
