package com.ralreto.server.activepush;

/**
 * Marks the classes of the active-push service (OZActivePushConnector): the request codes a client
 * sends (16 load a service, 18 unload one, 20 unload all, 21 start the push loop) and the response
 * signals the connector writes (0x20 pushed data, 0x30 error).
 */
public interface OZActivePushConsts {
}
