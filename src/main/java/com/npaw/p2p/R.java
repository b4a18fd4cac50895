package com.npaw.p2p;

public final class R {

    private R() {

    }
}
