package de.blinkt.openvpn.api;

interface IOpenVPNStatusCallback {
    oneway void newStatus(String uuid, String state, String message, String level);
}
