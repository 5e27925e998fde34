/*
 * Stand-in for the Adjust SDK's attribution: the fields of the install's attribution, as Adjust
 * reports them.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
}
