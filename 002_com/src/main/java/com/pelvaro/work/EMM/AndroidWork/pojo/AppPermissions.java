/*
 * Gson model that groups per-app permission entries by category. Nine lists of PermissionsObject
 * map to the JSON keys calendar, storage, sensors, phone, sms, location, camera, microphone and
 * contacts, and a boxed integer maps to globalStatus. Each getter returns the stored list itself,
 * so a caller that changes it changes this object. Every field carries @Expose, so the fields are
 * still read and written when the Gson instance is built to skip fields without that annotation.
 */
package com.pelvaro.work.EMM.AndroidWork.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppPermissions {

    /**
     * The explicit null is the same as the default. A missing key or a JSON null leaves the list
     * null, not empty, and this holds for every list field here.
     */
    @SerializedName("calendar")
    @Expose
    private List<PermissionsObject> calendar = null;
    @SerializedName("storage")
    @Expose
    private List<PermissionsObject> storage = null;
    @SerializedName("sensors")
    @Expose
    private List<PermissionsObject> sensors = null;
    @SerializedName("phone")
    @Expose
    private List<PermissionsObject> phone = null;
    @SerializedName("sms")
    @Expose
    private List<PermissionsObject> sms = null;
    @SerializedName("location")
    @Expose
    private List<PermissionsObject> location = null;
    @SerializedName("camera")
    @Expose
    private List<PermissionsObject> camera = null;
    @SerializedName("microphone")
    @Expose
    private List<PermissionsObject> microphone = null;
    @SerializedName("contacts")
    @Expose
    private List<PermissionsObject> contacts = null;
    /**
     * Kept as a boxed Integer, so it reads null when the JSON omits globalStatus instead of
     * turning into 0 as an int would.
     */
    @SerializedName("globalStatus")
    @Expose
    private Integer globalStatus;

    public List<PermissionsObject> getCalendar() {
        return calendar;
    }

    public void setCalendar(List<PermissionsObject> calendar) {
        this.calendar = calendar;
    }

    public List<PermissionsObject> getStorage() {
        return storage;
    }

    public void setStorage(List<PermissionsObject> storage) {
        this.storage = storage;
    }

    /**
     * Unboxing this into an int throws NullPointerException when globalStatus was absent.
     */
    public Integer getGlobalStatus() {
        return globalStatus;
    }

    public void setGlobalStatus(Integer globalStatus) {
        this.globalStatus = globalStatus;
    }


    public List<PermissionsObject> getSensors() {
        return sensors;
    }

    public void setSensors(List<PermissionsObject> sensors) {
        this.sensors = sensors;
    }

    public List<PermissionsObject> getPhone() {
        return phone;
    }

    public void setPhone(List<PermissionsObject> phone) {
        this.phone = phone;
    }

    public List<PermissionsObject> getSms() {
        return sms;
    }

    public void setSms(List<PermissionsObject> sms) {
        this.sms = sms;
    }

    public List<PermissionsObject> getLocation() {
        return location;
    }

    public void setLocation(List<PermissionsObject> location) {
        this.location = location;
    }

    public List<PermissionsObject> getCamera() {
        return camera;
    }

    public void setCamera(List<PermissionsObject> camera) {
        this.camera = camera;
    }

    public List<PermissionsObject> getMicrophone() {
        return microphone;
    }

    public void setMicrophone(List<PermissionsObject> microphone) {
        this.microphone = microphone;
    }

    public List<PermissionsObject> getContacts() {
        return contacts;
    }

    public void setContacts(List<PermissionsObject> contacts) {
        this.contacts = contacts;
    }

}
