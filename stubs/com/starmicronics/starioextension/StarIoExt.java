/*
 * Stand-in for Star Micronics' StarIO Extension SDK, which no registry serves: only the members
 * that this app calls. Every emulation gets an ESC/POS command builder.
 */
package com.starmicronics.starioextension;

public class StarIoExt {
    public enum Emulation { EscPos, StarLine, StarGraphic }

    public static ICommandBuilder createCommandBuilder(Emulation emulation) {
        // The emulation is ignored, unlike in the StarIO Extension SDK.
        return new EscPosCommandBuilder();
    }
}
