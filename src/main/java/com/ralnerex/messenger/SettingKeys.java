/*
 * Four string constants, typed as Object, that name settings entries.
 */
package com.ralnerex.messenger;

public final class SettingKeys {

  public static final Object displayName = "dspl_nm";
  public static final Object lfsEnabled = "lfs_enbld";
  public static final Object lfsLimit = "lfs_lmt";
  public static final Object lowData = "low_data";

}
