/*
 * Stand-in for the LockSmith app's tunnelling answers (part of the LockSmith stand-in provider):
 * the tunnelling policy, the cert-auth services and the inner-tunnel certificates, read from the
 * stand-in's settings (LockSmithSettings). Settings keys: "tunnel.<rootKey>" for the root rows (clientCert,
 * clientCertPasssword), "tunnel.<group>.<index>.<key>" for headerLines, rules and sentries,
 * "escertauth.services" ("svcA;svcB"), "innertunnelcert.<service>.cert" and ".password". A value
 * "@<file>" stands for that file's bytes, Base64-encoded.
 */
package com.valmelix.locksmith;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Base64;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public final class TunnelRows {
    private TunnelRows() {
    }

    /** The answer for the provider paths "tunneling", "escertauth" and "innertunnelcert"; null for others. */
    public static Cursor query(Properties settings, String path, String[] projection) {
        if ("tunneling".equals(path)) {
            return tunneling(settings);
        }
        if ("escertauth".equals(path)) {
            String services = settings.getProperty("escertauth.services");
            MatrixCursor c = new MatrixCursor(new String[] {"services"});
            if (services != null) {
                c.addRow(new Object[] {services});
            }
            return c;
        }
        if ("innertunnelcert".equals(path)) {
            // projection: {wrapper version, package, service id}
            String service = projection != null && projection.length > 2 ? projection[2] : null;
            String cert = value(settings, "innertunnelcert." + service + ".cert");
            MatrixCursor c = new MatrixCursor(new String[] {"value"});
            if (cert != null) {
                c.addRow(new Object[] {cert});
                String pw = settings.getProperty("innertunnelcert." + service + ".password");
                c.addRow(new Object[] {pw == null ? null : pw.getBytes(StandardCharsets.UTF_8)});
            }
            return c;
        }
        return null;
    }

    /** Rows of {type, index, key, value}: root keys first, then each group by index. */
    private static Cursor tunneling(Properties settings) {
        List<String[]> rows = new ArrayList<>();
        for (String name : settings.stringPropertyNames()) {
            if (!name.startsWith("tunnel.")) {
                continue;
            }
            String[] p = name.substring(7).split("\\.", 3);
            rows.add(p.length == 3 ? new String[] {p[0], p[1], p[2], name} : new String[] {null, "0", p[0], name});
        }
        rows.sort(Comparator.comparing((String[] r) -> r[0] == null ? "" : r[0])
                .thenComparingInt(r -> Integer.parseInt(r[1])).thenComparing(r -> r[2]));
        MatrixCursor c = new MatrixCursor(new String[] {"type", "index", "key", "value"});
        for (String[] r : rows) {
            c.addRow(new Object[] {r[0], Integer.parseInt(r[1]), r[2], value(settings, r[3])});
        }
        return c;
    }

    private static String value(Properties settings, String name) {
        String v = settings.getProperty(name);
        if (v != null && v.startsWith("@")) {
            try {
                return Base64.encodeToString(Files.readAllBytes(Paths.get(v.substring(1))), Base64.NO_WRAP);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return v;
    }
}
