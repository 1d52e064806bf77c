package com.pelvaro.work.EMM.AndroidWork.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the Android Enterprise OS update policy's payload: the policy type (0 automatic,
 * 1 windowed, 2 postpone) and, for a window, its start and end in minutes since midnight.
 */
public class AndroidWorkOsUpdate {

    @SerializedName("systemUpdatePolicy")
    @Expose
    private int systemUpdatePolicy;

    @SerializedName("startTime")
    @Expose
    private int startTime;

    @SerializedName("endTime")
    @Expose
    private int endTime;

    public int getSystemUpdatePolicy() {
        return systemUpdatePolicy;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }
}
