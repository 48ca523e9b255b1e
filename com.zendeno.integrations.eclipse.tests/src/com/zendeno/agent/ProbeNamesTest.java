/*
 * Checks how ProbeNames maps a ProbeType to the names a probe is known by. The primary name
 * follows the probe's class, so HTTPServerProbe gives http_server. PERSISTENCE is the exception:
 * it answers jpa first and keeps persistence as its second name.
 */
package com.zendeno.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ProbeNamesTest {
    @Test
    public void namesComeFromTheProbeClassExceptForPersistence() {
        assertEquals("http_server", ProbeNames.primaryName(ProbeType.HTTP_SERVER));
        assertEquals("class_sampler", ProbeNames.fromBuiltinClass(ProbeType.CLASS_SAMPLER.builtinClassName()));
        assertEquals("jpa", ProbeNames.primaryName(ProbeType.PERSISTENCE));
        assertArrayEquals(new String[] {"jpa", "persistence"}, ProbeNames.allNames(ProbeType.PERSISTENCE));
        assertArrayEquals(new String[] {"corba"}, ProbeNames.allNames(ProbeType.CORBA));
        assertTrue(ProbeNames.hasName(ProbeType.PERSISTENCE, "persistence"));
        // Name lookup is case-sensitive: CORBA's only name is lower-case corba, so the upper-case
        // form does not match.
        assertFalse(ProbeNames.hasName(ProbeType.CORBA, "CORBA"));
    }
}
