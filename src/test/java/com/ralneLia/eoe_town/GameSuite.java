package com.ralneLia.eoe_town;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One emulator for all: the start's tests install and make the hero that the later tests walk the town with. */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class, MailTest.class, TownTest.class, ArenaTest.class, RulesTest.class})
public class GameSuite {
}
