/*
 * Reads a log file line by line, turns each usable line into a method key, a start or end action
 * and a timestamp, and pairs starts with ends to count calls and average their durations per key.
 * The per-key totals live in the static MAP, and the summary goes to a file next to the input with
 * one line per key. The static orderBy field must be set before Collections.sort runs, because
 * every LogData comparison reads it. Lines that fail to parse are reported and skipped, so the
 * loop keeps going.
 */
package com.log.analysis;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Main
{
    /**
     * Holds the running statistics for one key and orders entries in descending order of the field
     * named by orderBy. Any other orderBy value compares every pair as equal, which leaves the
     * list order unchanged.
     */
    static class LogData implements Comparable<LogData>
    {
        public String methodName;

        public int numOfCall;

        public int averageOfExecutionTime;

        public long totalOfExecutionTime;

        /**
         * A value of -1 means no start is waiting. A later start overwrites the waiting one, and
         * an end with nothing waiting is ignored.
         */
        public long startTimestamp = -1L;

        @Override
        public String toString()
        {
            return String.format("numOfCall:%6d; averageOfExecutionTime:%6d; methodName:%s",
                numOfCall, averageOfExecutionTime, methodName);
        }

        @Override
        public int compareTo(LogData o)
        {
            if ("num".equals(orderBy))
            {
                // Subtracting this from o sorts in descending order. With counts 3 and 5,
                // comparing the 3-entry to the 5-entry gives 5 - 3 = 2, so the 3-entry goes after
                // the 5-entry.
                return o.numOfCall - this.numOfCall;
            }
            else if ("time".equals(orderBy))
            {
                return o.averageOfExecutionTime - this.averageOfExecutionTime;
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Keyed by the class name joined directly to the method name, so entries are created in
     * first-seen order but iterated in HashMap order.
     */
    private final static Map<String, LogData> MAP = new HashMap<String, LogData>();

    private static String orderBy = null;

    @SuppressWarnings("resource")
    public static void main(String[] args)
    {
        // Only the input path is required. The ordering arguments are optional and are checked
        // after the log has been read.
        if (args.length < 1)
        {
            System.out.println(
                "Usage : java -jar loganalysis.jar [log.txt] -order [num|time]\n"
                    + "[log.txt]             log file\n"
                    + "-order [num|time]     order by num=numOfCall or time=averageOfExecutionTime");
            return;
        }
        String in = args[0];
        File inLog = new File(in);
        if (!inLog.exists())
        {
            System.out.println(String.format("The log file of %s is not exist!", in));
            return ;
        }
        System.out.println("Start analysis");
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try
        {
            reader = new BufferedReader(new FileReader(inLog));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                Line lineObj = formatLine(line);
                if (lineObj == null)
                {
                    continue;
                }
                System.out.println("deal " + lineObj.toString());
                LogData data = MAP.get(lineObj.methodName);
                if (data == null)
                {
                    data = new LogData();
                    data.methodName = lineObj.methodName;
                    MAP.put(data.methodName, data);
                }
                // With start 100, end 150, start 200 and end 230, the key ends with numOfCall 2,
                // totalOfExecutionTime 80 and averageOfExecutionTime 40.
                if ("start".equals(lineObj.action))
                {
                    data.startTimestamp = lineObj.timestamp;
                }
                else if ("end".equals(lineObj.action) && data.startTimestamp != -1L)
                {
                    data.numOfCall++;
                    // average over all completed calls, taken from their exact total
                    data.totalOfExecutionTime += lineObj.timestamp - data.startTimestamp;
                    data.averageOfExecutionTime = (int) (data.totalOfExecutionTime / data.numOfCall);
                    // Clearing the start means a second end without a new start is not counted.
                    data.startTimestamp = -1L;
                }
            }
            System.out.println("Write analysis result to file");
            // A dot counts only if it comes after the last separator, so a dot in a directory name
            // does not split the path.
            int dotIndex = in.lastIndexOf(".") > in.lastIndexOf(File.separator) ? in.lastIndexOf(".") : -1;
            // Inserts the suffix before the last dot of the file name, so "app.txt" becomes
            // "app_analysis_result.txt". A file name without a dot gets the suffix appended.
            String out = String.format("%s_analysis_result.txt", dotIndex < 0 ? in : in.substring(0, dotIndex));
            File out_file = new File(out);
            if (!out_file.exists())
            {
                out_file.createNewFile();
            }
            writer = new BufferedWriter(new FileWriter(out_file));
            Iterator<LogData> iterator = MAP.values().iterator();
            // Sorting happens only when args[1] is exactly "-order" and args[2] is "num" or
            // "time". In every other case, including when no arguments follow the path, the
            // message below is printed and the map's own order is used.
            if (args.length > 2 && "-order".equals(args[1])
                && ("num".equals(args[2]) || "time".equals(args[2])))
            {
                orderBy = args[2];
                List<LogData> analysisResult = new ArrayList<LogData>();
                while (iterator.hasNext())
                {
                    analysisResult.add(iterator.next());
                }
                // orderBy was assigned just above, so every compareTo call during this sort sees
                // the requested key.
                Collections.sort(analysisResult);
                iterator = analysisResult.iterator();
            }
            else
            {
                System.out.println("-order param is wrong");
                iterator = MAP.values().iterator();
            }
            while (iterator.hasNext())
            {
                LogData logData = iterator.next();
                writer.write(logData.toString() + "\n");
            }
            writer.flush();
            System.out.println(String.format("Analysis Success to file %s!", out));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.out.println("Error to analysis");
        }
        finally
        {
            // Both streams are closed separately, and errors while closing are swallowed so the
            // second close still runs.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                }
            }
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Parses a line ending in "... timestamp className methodName action",
     * reading the fields from right to left.
     */
    private static Line formatLine(String line)
    {
        // Blank lines are dropped silently, while malformed lines are reported as invalid.
        if (line == null || "".equals(line.trim()))
        {
            return null;
        }
        try
        {
            line = line.trim();
            // If no space is found, index is -1 and substring throws, which the outer catch turns
            // into an invalid-line result.
            int index = line.lastIndexOf(" ");
            String action = line.substring(index);
            if (action != null)
            {
                action = action.trim();
            }
            if (!"start".equals(action) && !"end".equals(action))
            {
                System.out.println("Invalid line : " + line);
                return null;
            }
            line = line.substring(0, index);
            if (line != null)
            {
                line = line.trim();
            }
            
            // The same strip-the-last-token step repeats for the method name, class name and
            // timestamp, each time cutting the line back to what lies before the token just read.
            index = line.lastIndexOf(" ");
            String methodName = line.substring(index);
            if (methodName != null)
            {
                methodName = methodName.trim();
            }
            line = line.substring(0, index);
            if (line != null)
            {
                line = line.trim();
            }
            
            index = line.lastIndexOf(" ");
            String className = line.substring(index);
            if (className != null)
            {
                className = className.trim();
            }
            line = line.substring(0, index);
            if (line != null)
            {
                line = line.trim();
            }
            
            // The timestamp must not be the first token. If nothing precedes it there is no space,
            // substring(-1) throws, and the line is rejected.
            index = line.lastIndexOf(" ");
            String timestampStr = line.substring(index);
            if (timestampStr != null)
            {
                timestampStr = timestampStr.trim();
            }
            long timestamp = -1L;
            try
            {
                timestamp = Long.parseLong(timestampStr);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            // A number that fails to parse leaves the timestamp at -1. Both that case and a
            // negative value are rejected here.
            if (timestamp < 0L)
            {
                System.out.println("Invalid line : " + line);
                return null;
            }
            Line lineObj = new Line();
            // Class and method are joined without a separator, so "Foo" and "bar" give the key
            // "Foobar".
            lineObj.methodName = className + methodName;
            lineObj.action = action;
            lineObj.timestamp = timestamp;
            return lineObj;
        }
        catch (Exception e)
        {
            System.out.println("Invalid line : " + line);
            return null;
        }
    }

    /**
     * Holds one parsed log line, created only by formatLine when the action is start or end and
     * the timestamp is non-negative.
     */
    static class Line
    {
        public String methodName;

        /**
         * start or end
         */
        public String action;

        public long timestamp = -1L;

        @Override
        public String toString()
        {
            return String.format("Line { methodName:%s, action:%s, timestamp:%d }", methodName,
                action, timestamp);
        }
    }
}
