/*
 * Declares ten named states, with no fields or behavior of their own.
 */
package com.norlelix.plugin.update;

public enum UpdateState {

    DESACTIVE,

    INACTIF,

    AU_REPOS,

    ANNONCEE,

    TELECHARGEMENT,

    VERIFICATION,

    ECRITURE,

    EN_ATTENTE_REDEMARRAGE,

    ECHEC,

    ECHEC_DEFINITIF
}
