/*
 * Checks that SetVariablePlugin's variables override and extend the flow's initial variables in
 * the FlowContext that TestHost.run returns, while built-in $-prefixed names such as the flow code
 * still resolve.
 */
package com.callevex.plugin.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SetVariablePluginTest {

    @Test
    void variablesReachTheContext() throws Exception {
        FlowContext context = TestHost.run("""
                {"flowCode": "F1", "taskCode": "T1", "jobCode": "J1", "variables": {"bizDate": "2024-01-02"},
                 "steps": [{"plugin": "SetVariablePlugin", "params": {"variables": {"bizDate": "2024-01-03", "region": "north"}}}]}
                """);
        // The step's value replaces the one in the flow's variables.
        assertEquals("2024-01-03", context.getVariableValue("${bizDate}"));
        assertEquals("north", context.getVariableValue("${region}"));
        assertEquals("F1", context.getVariableValue("${$flowCode}"));
    }
}
