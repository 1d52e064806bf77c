/*
 * Empty NetworkServicesImpl subtype that WebHttpTask sends requests through and tests can replace.
 */
package com.pelvaro.work.webui;

import com.pelvaro.work.networkservices.impl.NetworkServicesImpl;

public class WebCacheHttpClient extends NetworkServicesImpl {

}
