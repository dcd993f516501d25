/*
 * Holds one attribute's type name, description and readable and writable flags. The constructor
 * sets all four and no method changes them, so each getter returns exactly what was passed in;
 * implementing Serializable lets an instance be written out and rebuilt whole.
 */
package network365.agora.services.remoteadmin.rmi;

import java.io.Serializable;

import network365.agora.api.admin.AdminAttributeInfo;

/**
 * @see AdminAttributeInfo
 */
public class AdminAttributeInfoImpl implements AdminAttributeInfo, Serializable {

  private String type;
  private String desc;
  private boolean readable;
  private boolean writable;


  public AdminAttributeInfoImpl(String type, String desc, boolean readable, boolean writable) {
    this.type = type;
    this.desc = desc;
    this.readable = readable;
    this.writable = writable;
  }

  public String getAttributeDescription() {
    return this.desc;
  }

  public String getAttributeType() {
    return this.type;
  }

  public boolean isWritable() {
    return this.writable;
  }

  public boolean isReadable() {
    return this.readable;
  }
}
