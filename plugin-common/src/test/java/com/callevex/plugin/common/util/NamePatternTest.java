package com.callevex.plugin.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The cases NamePattern's main() prints: * takes all, a leading part must start the name, a
 * trailing part end it, and the parts between must be contained in what is left; a pattern that
 * ends in * lets anything follow its last part.
 */
class NamePatternTest {

    @ParameterizedTest
    @CsvSource({"*, abc, true", "*, *, true", "*.txt, abc, false", "*.txt, abc.txt, true", "123, 1223, false",
            "123, a123c32123, true", "123*, 123456.txt, true", "123*, a123.txt, false", "123*.txt, 123345.txt, true",
            "123*.txt, 123.txt, true", "123*456*.txt, 123456.txt, true", "123*456*.txt, 12374569.txt, true",
            "123*123*.txt, 123.txt, false", "123*123*.txt, 1237123.txt, true",
            "*abc*, xabcx, true", "*abc*, xabx, false", "a*b*, aXbY, true", "a*b*, XaXbY, false"})
    void matchesAsItsCommentsSay(String pattern, String name, boolean matches) {
        assertEquals(matches, new NamePattern(pattern).apply(name));
    }
}
