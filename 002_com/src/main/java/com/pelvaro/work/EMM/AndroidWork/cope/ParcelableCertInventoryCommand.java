/*
 * Holds one certificate inventory entry (id, type, flags, fingerprint) and converts it to and from
 * a Parcel; CREATOR rebuilds instances on the receiving side.
 */
package com.pelvaro.work.EMM.AndroidWork.cope;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableCertInventoryCommand
  implements Parcelable
{
  public static final Creator<ParcelableCertInventoryCommand> CREATOR = new Creator<ParcelableCertInventoryCommand>()
  {
    public ParcelableCertInventoryCommand createFromParcel(Parcel parcel)
    {
      return new ParcelableCertInventoryCommand(parcel);
    }
    
    public ParcelableCertInventoryCommand[] newArray(int size)
    {
      return new ParcelableCertInventoryCommand[size];
    }
  };
  public String certId;
  public int certType;
  /**
   * Starts as a 20-byte array. readFromParcel fills this array in place, so the parcel must carry
   * exactly 20 fingerprint bytes, and setFingerPrint must keep that length for a written entry to
   * read back.
   */
  public byte[] fingerPrint = new byte[20];
  public int flags;
  
  public ParcelableCertInventoryCommand() {}
  
  public ParcelableCertInventoryCommand(Parcel parcel)
  {
    this();
    // The default constructor runs first, so the 20-byte array exists before readFromParcel fills
    // it.
    readFromParcel(parcel);
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public String getCertId()
  {
    return this.certId;
  }
  
  public int getCertType()
  {
    return this.certType;
  }
  
  public byte[] getFingerPrint()
  {
    return this.fingerPrint;
  }
  
  public int getFlags()
  {
    return this.flags;
  }
  
  public void readFromParcel(Parcel parcel)
  {
    // Fields are read in the same order writeToParcel writes them: type, flags, id, fingerprint.
    // Changing only one of the two orders scrambles the fields.
    this.certType = parcel.readInt();
    this.flags = parcel.readInt();
    this.certId = parcel.readString();
    parcel.readByteArray(this.fingerPrint);
  }
  
  public void setCertId(String certId)
  {
    this.certId = certId;
  }
  
  public void setCertType(int certType)
  {
    this.certType = certType;
  }
  
  public void setFingerPrint(byte[] fingerPrint)
  {
    this.fingerPrint = fingerPrint;
  }
  
  public void setFlags(int flags)
  {
    this.flags = flags;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeInt(this.certType);
    // The flags parameter shadows the field, so this.flags, the entry's own flags, is what gets
    // written.
    parcel.writeInt(this.flags);
    parcel.writeString(this.certId);
    parcel.writeByteArray(this.fingerPrint);
  }
}
