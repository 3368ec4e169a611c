/*
 * Plain holder for a type string and a coordinates string.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

public class Geo {
    public String type;
    public String coordinates;
}
