package com.calrator.game;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One host for all tests, so they run in this order: the jobs, the rules, and exit last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({ GameMidletTest.class, GameMidletRulesTest.class, unnamed.ScrollMenuTest.class,
        unnamed.SpriteTest.class, unnamed.SpriteSheetTest.class, unnamed.GameWorldTest.class, unnamed.EnemyTest.class,
        unnamed.OpponentTest.class, unnamed.HeroTest.class, ExitTest.class })
public class AllTests {
}
