/*
 * Fetches the VPN configuration from the gateway, parses it, adds its text form to the support
 * bundle and writes the raw bytes to a file whose path is returned. A second entry point builds a
 * default NGS configuration from the resolved gateway address instead of requesting one. In the
 * fetch path the order matters: inputs are validated, the gateway's IPv4 address is resolved and
 * published to the service, then the data connection connects, requests the config, and only
 * afterwards is the handler's collected content read and parsed. Both methods share the static
 * logger and the bundle file name.
 */
package com.pelvaro.vpn.config;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.stackdriver.ConfigDataConnection;
import com.pelvaro.vpn.util.FileUtils;
import com.pelvaro.vpn.util.RouteHelper;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;

import javax.net.ssl.SSLException;

/**
 * this class queries the gateway for the initial VPN config
 * and passes it onto the config analyzer.
 */
public class GetConfiguration {

    /**
     * Name under which the parsed configuration's text is stored in the support bundle by both
     * methods.
     */
    private static final String VPN_CONFIG_FILE_NAME = "VpnConfig.xml";

    public static String getConfigurationFile(Context context, String gateway, String port, String scheme,
            String cookie, String appName, String clientHostNameSuffix) throws UnknownHostException, SSLException, IOException {

        ConnectionFactory conFactory;
        conFactory = new ConnectionFactory();

        String errmsg = null;

        m_logger.d("server:" + gateway + " port:" + port + " scheme:" + scheme + " userAgent:" + appName);

        // The gateway is checked before the cookie, so when both are empty the message names only
        // the server; either case aborts before any network work.
        if (TextUtils.isEmpty(gateway)) {
            errmsg = "server is null";
        } else if (TextUtils.isEmpty(cookie)) {
            errmsg = "cookie is null";
        }
        if (errmsg != null) {
            throw new InvalidParameterException(errmsg);
        }

        // resolve the gateway's IPv4 address
        String routeAddress = RouteHelper.getIPv4Address(gateway);
        // A null address is not published as the gateway IP, but it is still passed on to the
        // connection parameters and the config parser.
        if (routeAddress != null) {
            CitrixVpnService.setGatewayIP(routeAddress);
        }

        m_logger.d("Gateway address found: " + routeAddress);
        ConnectionParameters connParams = new ConnectionParameters(routeAddress, gateway, port, scheme,
                cookie, appName);

        ConfigEventHandler confighandler = new ConfigEventHandler();

        m_logger.d("Fetching VPN configuration.");

        // The handler receives the response body, so connect() must run before getCfg(), and
        // getContent() is only read after both return.
        ConfigDataConnection configDataConnection = new ConfigDataConnection(conFactory, connParams, confighandler);

        configDataConnection.connect();

        configDataConnection.getCfg();


        m_logger.i("Configuration received successfully (response: 200)");

        byte[] configBuffer = confighandler.getContent();

        // initConfig parses the buffer; the parsed object only feeds the support bundle, while the
        // file below receives the unmodified configBuffer.
        VPNConfigCommandV16 config = new VPNConfigCommandV16(configBuffer, routeAddress);
        config.initConfig();

        CtxLog.addToSupportBundle(VPN_CONFIG_FILE_NAME, config.toString().getBytes());

        return FileUtils.write(context, gateway, clientHostNameSuffix, configBuffer);
    }

    /**
     * This method constructs the default configuration file for NGS connections.
     *
     * @param context                The application context
     * @param server                 The VPN gateway host
     * @param clientHostNameSuffix   Identifier passed on to the file writer
     * @return                       The file path of the configuration file
     * @throws UnknownHostException  If the server is not resolvable
     */
    public static String getNgsDefaultConfigurationFile(Context context, String server, String clientHostNameSuffix)
            throws UnknownHostException {
        String gatewayIP = RouteHelper.getIPv4Address(server);

        m_logger.d("Gateway address found: " + gatewayIP);

        VPNConfigCommandV16 config = VPNConfigCommandV16.getNgsDefaultConfig(gatewayIP);

        // A null result is treated as failed validation, as the message says, and surfaces as an
        // unchecked exception.
        if (config == null) {
            throw new RuntimeException("Failed to generate default NGS configuration.  Likely cause: Config " +
                    "validation failed.");
        }

        CtxLog.addToSupportBundle(VPN_CONFIG_FILE_NAME, config.toString().getBytes());

        // Unlike the fetch path, the bytes written here come from the config object itself, since
        // there is no received buffer.
        return FileUtils.write(context, server, clientHostNameSuffix, config.getConfigByteArray());
    }

    /**
     * Shared by both methods and tagged "Config".
     */
    private final static VpnLogger m_logger = VpnLogger.getLogger("Config");
}
