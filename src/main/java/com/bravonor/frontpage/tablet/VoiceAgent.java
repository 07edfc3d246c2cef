package com.bravonor.frontpage.tablet;

// pending: Old school remote, remote commands and TV Eyes

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VoiceAgent {

    private VoiceAgent() {
    }

    static final Map<String, String> COMMANDS = Collections.unmodifiableMap(new LinkedHashMap<>());

    static class App {
        final String label;
        final String pkg;

        App(String label, String pkg) {
            this.label = label;
            this.pkg = pkg;
        }
    }

    static class Step {
        final String cmd;
        final String arg;
        final int times;

        Step(String cmd, String arg, int times) {
            this.cmd = cmd;
            this.arg = arg;
            this.times = times;
        }
    }

    static List<Step> plan(String said, List<App> apps) {
        return new ArrayList<>();
    }
}
