package de.blinkt.openvpn.api;

import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

interface IOpenVPNAPIService {
    Intent prepare(String packageName);
    void startVPNwithExtras(String inlineconfig, in Bundle extras);
    void disconnect();
    void registerStatusCallback(IOpenVPNStatusCallback cb);
    void unregisterStatusCallback(IOpenVPNStatusCallback cb);
}
