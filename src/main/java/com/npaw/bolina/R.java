package com.npaw.bolina;

/**
 * Wrapper class for Bolina resources
 */
public final class R {

    private R() {

    }

    public static final class xml {

        private xml() {

        }

        public static final int network_security_config = 2132017154;
    }

    public static final class raw {

        private raw() {

        }

        public static final int certificate = 2131755008;
    }
}
