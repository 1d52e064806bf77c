/*
 * Plain mutable holder for a container application's name, version, size and version code.
 */
package com.tellelin.samsungmdm;

public class ContainerApplicationInfo {

    public String name;
    public String version;
    public long size;
    public int versionCode;

}
