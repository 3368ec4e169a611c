/*
 * Holds the app's permission name for receiving cloud-to-device messages.
 */
package com.Velrato.VkTalk;

public final class Manifest {
 public static final class permission {
  public static final String C2D_MESSAGE="com.Velrato.VkTalk.permission.C2D_MESSAGE";
 }
}
