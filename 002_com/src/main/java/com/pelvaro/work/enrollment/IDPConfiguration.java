/*
 * Holds a set of string settings, one boolean flag and a string-to-string map, and lets them cross
 * Android process or component boundaries as a Parcelable. Instances come from the public
 * constructor, the empty constructor, or from a Parcel through CREATOR, which calls the private
 * Parcel constructor. That constructor must read values in exactly the order writeToParcel writes
 * them. equals and hashCode compare every field, so two instances with equal field values behave
 * as the same key in hash-based collections.
 */
package com.pelvaro.work.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IDPConfiguration implements Parcelable
{
  private String authEndpoint;
  private String clientId;
  private String discoveryURL;
  private String idpType;
  private String redirectURI;
  private String responseType;
  private String scopes;
  private String secret;
  /**
   * Kept as a boolean here, but written to a Parcel as the int 1 or 0.
   */
  private boolean SSOEnabled;
  private String tenantId;
  private String tokenEndpoint;
  private String logoutEndpoint;
  /**
   * May be null when built through the public or empty constructor; after a Parcel round trip it
   * is never null, only possibly empty.
   */
  private Map<String,String> additionalParameters;

  public IDPConfiguration( String authEndpoint, String clientId, String discoveryURL, String idpType, String redirectURI, String responseType, String scopes, String secret, boolean SSOEnabled, String tenantId, String tokenEndpoint, String logoutEndpoint, Map<String,String> additionalParameters ) {
    this.authEndpoint = authEndpoint;
    this.clientId = clientId;
    this.discoveryURL = discoveryURL;
    this.idpType = idpType;
    this.redirectURI = redirectURI;
    this.responseType = responseType;
    this.scopes = scopes;
    this.secret = secret;
    this.SSOEnabled = SSOEnabled;
    this.tenantId = tenantId;
    this.tokenEndpoint = tokenEndpoint;
    this.logoutEndpoint = logoutEndpoint;
    this.additionalParameters = additionalParameters;
  }

  public String getAuthEndpoint() {
    return authEndpoint;
  }

  public String getClientId() {
    return clientId;
  }

  public String getDiscoveryURL() {
    return discoveryURL;
  }

  public String getIdpType() {
    return idpType;
  }

  public String getRedirectURI() {
    return redirectURI;
  }

  public String getResponseType() {
    return responseType;
  }

  /**
   * Returns the raw comma-separated text; getScopes below gives the split form.
   */
  public String getScope() {
    return scopes;
  }

  /**
   * Requires scopes to be non-null, since contains is called on it directly. Splitting does not
   * trim, so "openid, email" yields "openid" and " email" with a leading space. "openid" with no
   * comma yields a one-element list.
   */
  public Iterable<String> getScopes() {
    if( scopes.contains( "," ) )
      return Arrays.asList( scopes.split(",") );
    else
      return Arrays.asList( scopes );
  }

  public String getSecret() {
    return secret;
  }

  /**
   * The only setter, so every other field stays as set by a constructor or read from a Parcel.
   */
  public void setSecret( String secret ) {
    this.secret = secret;
  }

  public boolean isSSOEnabled() {
    return SSOEnabled;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getTokenEndpoint() {
    return tokenEndpoint;
  }

  public String getLogoutEndpoint() {
    return logoutEndpoint;
  }

  @Override
  public boolean equals( Object o )
  {
    if( this == o )
      return true;
    if( o == null || getClass() != o.getClass() )
      return false;

    IDPConfiguration that = (IDPConfiguration) o;

    // The boolean is checked first because it is the cheapest comparison. Each string field after
    // it is compared null-safely: two nulls match, and a null never matches a non-null.
    if( SSOEnabled != that.SSOEnabled )
      return false;
    if( authEndpoint != null ? !authEndpoint.equals( that.authEndpoint ) : that.authEndpoint != null )
      return false;
    if( clientId != null ? !clientId.equals( that.clientId ) : that.clientId != null )
      return false;
    if( discoveryURL != null ? !discoveryURL.equals( that.discoveryURL ) : that.discoveryURL != null )
      return false;
    if( idpType != null ? !idpType.equals( that.idpType ) : that.idpType != null )
      return false;
    if( redirectURI != null ? !redirectURI.equals( that.redirectURI ) : that.redirectURI != null )
      return false;
    if( responseType != null ? !responseType.equals( that.responseType ) : that.responseType != null )
      return false;
    if( scopes != null ? !scopes.equals( that.scopes ) : that.scopes != null )
      return false;
    if( secret != null ? !secret.equals( that.secret ) : that.secret != null )
      return false;
    if( tenantId != null ? !tenantId.equals( that.tenantId ) : that.tenantId != null )
      return false;
    if (logoutEndpoint != null ? !logoutEndpoint.equals( that.logoutEndpoint ) : that.logoutEndpoint != null )
      return false;
    // Map.equals compares entries regardless of the map implementation or its iteration order.
    if (additionalParameters != null ? !additionalParameters.equals( that.additionalParameters ) : that.additionalParameters != null )
      return false;
    return tokenEndpoint != null ? tokenEndpoint.equals(that.tokenEndpoint) : that.tokenEndpoint == null;
  }

  @Override
  public int hashCode()
  {
    // Folds the same fields that equals compares, each multiplied in with 31. A null field
    // contributes 0 and the flag contributes 1 or 0, so equal objects always produce equal hashes.
    int result = 0;
    result = 31 * result + ( authEndpoint != null ? authEndpoint.hashCode() : 0 );
    result = 31 * result + ( clientId != null ? clientId.hashCode() : 0 );
    result = 31 * result + ( discoveryURL != null ? discoveryURL.hashCode() : 0 );
    result = 31 * result + ( idpType != null ? idpType.hashCode() : 0 );
    result = 31 * result + ( redirectURI != null ? redirectURI.hashCode() : 0 );
    result = 31 * result + ( responseType != null ? responseType.hashCode() : 0 );
    result = 31 * result + ( scopes != null ? scopes.hashCode() : 0 );
    result = 31 * result + ( secret != null ? secret.hashCode() : 0 );
    result = 31 * result + ( SSOEnabled ? 1 : 0 );
    result = 31 * result + ( tenantId != null ? tenantId.hashCode() : 0 );
    result = 31 * result + ( tokenEndpoint != null ? tokenEndpoint.hashCode() : 0 );
    result = 31 * result + ( logoutEndpoint != null ? logoutEndpoint.hashCode() : 0 );
    result = 31 * result + ( additionalParameters != null ? additionalParameters.hashCode() : 0 );
    return result;
  }

  @Override
  public String toString()
  {
    // The secret and the full parameter map are included in the text as they stand.
    return "IDPConfiguration{" + "authEndpoint='" + authEndpoint + '\'' + ", clientId='" + clientId + '\'' + ", discoveryURL='" + discoveryURL + '\'' + ", idpType='" + idpType + '\'' + ", redirectURI='" + redirectURI + '\''
            + ", responseType='" + responseType + '\'' + ", scopes='" + scopes + '\'' + ", secret='" + secret + '\'' + ", SSOEnabled=" + SSOEnabled + ", tenantId='" + tenantId + '\''
            + ", tokenEndpoint='" + tokenEndpoint + '\'' + ", logoutEndpoint='" + logoutEndpoint + '\'' + ", additionalParameters='" +  additionalParameters + '\'' + '}';
  }

  /**
   * The Android framework calls createFromParcel to rebuild an instance and newArray to size
   * arrays of this type.
   */
  public static final Parcelable.Creator<IDPConfiguration> CREATOR = new Parcelable.Creator<IDPConfiguration>() {

    public IDPConfiguration createFromParcel(Parcel in) {
      return new IDPConfiguration(in); 
    }

    public IDPConfiguration[] newArray(int size) {
      return new IDPConfiguration[size];
    }
  };

  @Override
  public int describeContents()
  {
    // Zero declares no special contents, such as file descriptors, in the parcelled data.
    return 0;
  }

  @Override
  public void writeToParcel( Parcel dest, int flags )
  {
    dest.writeString( this.authEndpoint );
    dest.writeString( this.clientId );
    dest.writeString( this.discoveryURL );
    dest.writeString( this.idpType );
    dest.writeString( this.redirectURI );
    dest.writeString( this.responseType );
    dest.writeString( this.scopes );
    dest.writeString( this.secret );
    // A Parcel has no boolean write here, so the flag travels as the int 1 or 0 and is read back
    // with == 1.
    dest.writeInt( this.SSOEnabled ? 1 : 0 );
    dest.writeString( this.tenantId );
    dest.writeString( this.tokenEndpoint );
    dest.writeString( this.logoutEndpoint );

    // A count prefix lets the reader know how many key/value pairs follow. A null map is written
    // as count 0 with no pairs, so it reads back as an empty map.
    dest.writeInt( this.additionalParameters != null ? this.additionalParameters.size() : 0 );
    if( this.additionalParameters != null )
      for( Map.Entry<String, String> next : this.additionalParameters.entrySet() ) {
        // Each entry is written as a key followed by its value, and the reader consumes them as
        // pairs in the same order.
        dest.writeString( next.getKey() );
        dest.writeString( next.getValue() );
      }

  }
  
  /**
   * Reads fields in the same sequence writeToParcel wrote them; reordering either side would shift
   * every later value into the wrong field.
   */
  private IDPConfiguration(Parcel in) {
    this.authEndpoint = in.readString();
    this.clientId = in.readString();
    this.discoveryURL = in.readString();
    this.idpType = in.readString();
    this.redirectURI = in.readString();
    this.responseType = in.readString();
    this.scopes = in.readString();
    this.secret = in.readString();
    this.SSOEnabled = in.readInt() == 1;
    this.tenantId = in.readString();
    this.tokenEndpoint = in.readString();
    logoutEndpoint = in.readString();
    int size = in.readInt();
    additionalParameters = new HashMap<String, String>();
    for( int i = 0; i < size; i++ )
      this.additionalParameters.put( in.readString(), in.readString()  );
  }

  /**
   * Leaves all fields null and the flag false, so getScopes cannot be used until scopes is set by
   * some other means.
   */
  public IDPConfiguration() {
  }

  public Map<String, String> getAdditionalParameters() {
    return additionalParameters;
  }
}
