// Stand-in for a part of the Android host that Robolectric lacks: its android.net.Network cannot open a connection
// (InetAddress.getAllByNameOnNet is Android-only), so this shadow opens it the plain way.
package com.example.milego;

import android.net.Network;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
