/*
 * Runs the log analyser end to end the way the command line does. Each test first writes a log
 * into a temporary folder with writeLog, then calls run, which invokes Main.main while capturing
 * standard output. It then reads the report that Main writes beside the log, named after the log
 * with "_analysis_result.txt" in place of the extension. The tests check report lines by exact
 * text or by relative position, so they never depend on entries from other tests.
 */
package com.log.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main.main as the program does. Main keeps its results in static fields shared by every run
 * in this JVM, so each test uses its own class and method names and asserts only its own entries.
 */
public class MainTest
{
    /**
     * A fresh folder is created before each test and deleted afterwards, so logs and reports never
     * carry over from one test to another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the given lines in UTF-8, one per line, and returns the path that is passed to Main
     * as its first argument.
     */
    private String writeLog(String name, String... lines) throws IOException
    {
        File log = new File(folder.getRoot(), name);
        Files.write(log.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return log.getPath();
    }

    /**
     * Runs Main and returns what it printed on System.out.
     */
    private String run(String... args)
    {
        // Both original streams are saved before being replaced so that the finally block can
        // restore them even if Main throws; otherwise later tests would print into a dead buffer.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer, so buffer.toString sees all of Main's
        // output.
        System.setOut(new PrintStream(buffer, true));
        // Error output is swallowed; the tests assert only on what goes to standard output.
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        try
        {
            Main.main(args);
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    /**
     * Files.readAllLines throws if Main wrote no report, which fails the calling test.
     */
    private List<String> result(String name) throws IOException
    {
        return Files.readAllLines(new File(folder.getRoot(), name).toPath(), StandardCharsets.UTF_8);
    }

    private static int indexOf(List<String> lines, String methodName)
    {
        for (int i = 0; i < lines.size(); i++)
        {
            // Matching the whole "; methodName:" suffix keeps a name such as "Ordfew" from
            // matching an entry whose name only ends with those letters.
            if (lines.get(i).endsWith("; methodName:" + methodName))
            {
                return i;
            }
        }
        // A result of -1 would make any "less than" comparison meaningless, which is why callers
        // first assert the index is not negative.
        return -1;
    }

    @Test
    public void noArgumentPrintsUsage()
    {
        assertTrue(run().startsWith("Usage : java -jar loganalysis.jar [log.txt] -order [num|time]"));
    }

    @Test
    public void missingLogIsReportedAndNothingWritten()
    {
        String out = run(new File(folder.getRoot(), "missing.log").getPath());
        assertTrue(out.contains("missing.log is not exist!"));
        // A missing log must stop Main before any report is created.
        assertFalse(new File(folder.getRoot(), "missing_analysis_result.txt").exists());
    }

    @Test
    public void analysisCountsCallsAndAveragesAndSkipsInvalidLine() throws IOException
    {
        // Expected durations are 20 and 30 for Foo, giving 50/2 = 25; 10, 20 and 30 for Bar,
        // giving 60/3 = 20; and 1, 4 and 4 for Baz.
        String log = writeLog("app.log",
            "2026-12-18 10:00:00 INFO 1000 com.ana.Foo run start",
            "t 1020 com.ana.Foo run end",
            "t 1100 com.ana.Foo run start",
            "t 1130 com.ana.Foo run end",
            "t 2000 com.ana.Bar load start",
            "broken line",
            "t 2010 com.ana.Bar load end",
            "t 3000 com.ana.Bar load start",
            "t 3020 com.ana.Bar load end",
            "t 4000 com.ana.Bar load start",
            "t 4030 com.ana.Bar load end",
            "t 0 com.ana.Baz mix start",
            "t 1 com.ana.Baz mix end",
            "t 10 com.ana.Baz mix start",
            "t 14 com.ana.Baz mix end",
            "t 20 com.ana.Baz mix start",
            "t 24 com.ana.Baz mix end");
        assertTrue(run(log).contains("Invalid line : broken line"));
        List<String> lines = result("app_analysis_result.txt");
        // The report joins class and method with no separator and right-aligns each number in six
        // characters.
        assertTrue(lines.contains("numOfCall:     2; averageOfExecutionTime:    25; methodName:com.ana.Foorun"));
        assertTrue(lines.contains("numOfCall:     3; averageOfExecutionTime:    20; methodName:com.ana.Barload"));
        // the average of 1, 4 and 4 is 3, not the truncated running average 2
        assertTrue(lines.contains("numOfCall:     3; averageOfExecutionTime:     3; methodName:com.ana.Bazmix"));
    }

    @Test
    public void orderNumPutsMostCallsFirstAndOrderTimeLongestAverageFirst() throws IOException
    {
        // "few" runs once for 90; "many" runs twice for 10 each. So num order puts many first (2 >
        // 1) and time order puts few first (90 > 10).
        String log = writeLog("order.log",
            "t 100 Ord few start",
            "t 190 Ord few end",
            "t 200 Ord many start",
            "t 210 Ord many end",
            "t 300 Ord many start",
            "t 310 Ord many end");
        assertFalse(run(log, "-order", "num").contains("-order param is wrong"));
        List<String> lines = result("order_analysis_result.txt");
        assertTrue(indexOf(lines, "Ordmany") >= 0);
        assertTrue(indexOf(lines, "Ordmany") < indexOf(lines, "Ordfew"));

        // The second run overwrites the same report file, so it is read again before checking.
        run(log, "-order", "time");
        lines = result("order_analysis_result.txt");
        assertTrue(indexOf(lines, "Ordfew") >= 0);
        assertTrue(indexOf(lines, "Ordfew") < indexOf(lines, "Ordmany"));
    }

    @Test
    public void wrongOrderIsReportedAndEveryEntryWritten() throws IOException
    {
        String log = writeLog("wrong.log",
            "t 100 Wrong a start",
            "t 105 Wrong a end",
            "t 100 Wrong b start",
            "t 120 Wrong b end");
        // "size" is not an accepted order; the test checks only that both entries are still
        // written, not where they appear.
        assertTrue(run(log, "-order", "size").contains("-order param is wrong"));
        List<String> lines = result("wrong_analysis_result.txt");
        assertTrue(lines.contains("numOfCall:     1; averageOfExecutionTime:     5; methodName:Wronga"));
        assertTrue(lines.contains("numOfCall:     1; averageOfExecutionTime:    20; methodName:Wrongb"));
    }

    @Test
    public void startAndEndRules() throws IOException
    {
        String log = writeLog("rules.log",
            "t 100 Rule repeat start",
            "t 110 Rule repeat end",
            "t 130 Rule repeat end",
            "t 100 Rule restart start",
            "t 105 Rule restart start",
            "t 120 Rule restart end",
            "t 100 Rule open start",
            "t 0 Rule zero start",
            "t 5 Rule zero end",
            "t 10 Rule zero start",
            "t 25 Rule zero end");
        // Expected values: repeat is 110 - 100 = 10; restart is 120 - 105 = 15; zero has calls of
        // 5 and 15, giving 20/2 = 10.
        run(log);
        List<String> lines = result("rules_analysis_result.txt");
        // a repeated end is not counted twice
        assertTrue(lines.contains("numOfCall:     1; averageOfExecutionTime:    10; methodName:Rulerepeat"));
        // a second start before an end replaces the first
        assertTrue(lines.contains("numOfCall:     1; averageOfExecutionTime:    15; methodName:Rulerestart"));
        // a method that never ends is written with no call
        assertTrue(lines.contains("numOfCall:     0; averageOfExecutionTime:     0; methodName:Ruleopen"));
        // a call that starts at timestamp 0 is counted
        assertTrue(lines.contains("numOfCall:     2; averageOfExecutionTime:    10; methodName:Rulezero"));
    }

    @Test
    public void invalidLinesAreReportedAndSkipped() throws IOException
    {
        // The four lines cover an action that is neither start nor end, a non-numeric timestamp, a
        // negative timestamp and a line with only four fields.
        String log = writeLog("invalid.log",
            "t 100 Skip action stop",
            "t x Skip unparsable start",
            "t -5 Skip negative start",
            "100 Skip fewfields start");
        String out = run(log);
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one equals the
        // number of messages even when a message ends the output.
        assertEquals(4, out.split("Invalid line : ", -1).length - 1);
        // The check passes on an empty report, but result still fails if no report file exists.
        for (String line : result("invalid_analysis_result.txt"))
        {
            assertFalse(line, line.contains("methodName:Skip"));
        }
    }
}
