/*
 * Exposes the ClesPubliquesRelease keys, in the same order, as an unmodifiable list of EmbeddedKey
 * records built once at class load.
 */
package com.norlelix.plugin.update;

import java.util.List;

public final class UpdateKeys {

    public static final List<EmbeddedKey> PUBLIC_KEYS = ClesPubliquesRelease.toutes().stream()
            .map(cle -> new EmbeddedKey(cle.id(), cle.spkiBase64()))
            .toList();

    private UpdateKeys() {}

    public record EmbeddedKey(String keyId, String spkiBase64) {}
}
