package fr.pelderio.sop.vk.internal.kamereon.model;

/**
 * One log entry as posted to the key server; parameters is a JSON object in a string.
 */
public class LogModel {
    public String type;
    public String vkecuId;
    public String collectionDate;
    public String producer;
    public String parameters;
}
