package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.CodecOverrideAuditor;
import com.hypixel.hytale.builtin.instances.interactions.ExitInstanceInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** P4: the codec audit at start is silent while the overrides are ours and warns once another class takes one. */
class AuditTest {
    private static final List<LogRecord> WARNINGS = new ArrayList<>();
    /** Held here: the logging framework keeps loggers only weakly, and a collected one loses its handler. */
    private static final Logger AUDIT_LOGGER = Logger.getLogger(CodecOverrideAuditor.class.getName());

    @BeforeAll
    static void boot() throws Exception {
        AUDIT_LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) WARNINGS.add(record);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        TestHost.boot();
    }

    @Test
    void warnsOnlyWhenAnOverrideIsTakenOver() {
        assertEquals(List.of(), WARNINGS);

        // Another plugin, loaded later, registers its own class under "ExitInstance".
        Interaction.CODEC.register("ExitInstance", ExitInstanceInteraction.class, ExitInstanceInteraction.CODEC);
        CodecOverrideAuditor.runAudit();

        assertEquals(1, WARNINGS.size());
        assertTrue(WARNINGS.get(0).getMessage().contains("'ExitInstance'"), WARNINGS.get(0).getMessage());
        assertTrue(WARNINGS.get(0).getMessage().contains(ExitInstanceInteraction.class.getName()), WARNINGS.get(0).getMessage());
    }
}
