package com.cisco.anyconnect.vpn.jni;

/**
 * The kind of a notice from the native VPN API (IVpnApiCB.NoticeCB). It crosses binders as its
 * ordinal (NoticeInfo), so the order is part of the wire format.
 */
public enum MessageType {
   MsgType_Error,
   MsgType_Warn,
   MsgType_Info,
   MsgType_Status
}
