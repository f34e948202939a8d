/*
 * Drives DruidTcollector.main end to end: Druid metric event lines go in on a replaced standard
 * input, and the printed lines are compared with expected name, value and tag strings. Before each
 * test, a YAML catalog is written to a temporary file; it decides which metrics are kept and as
 * which type, and the overlord role section overrides base entries. Helpers build event lines,
 * strip the timestamp and the timing-dependent rate lines from output, and expand the statistic
 * lines of one recorded value. Other tests use reflection on private members to check expiry, or
 * start a child JVM to check command-line errors.
 */
package com.optimizely.druid.metric;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DruidTcollectorTest {
  /**
   * Top-level tags apply to every metric. The overlord entry for segment/added/bytes turns it from
   * a gauge into a counter tagged by taskType, and the tests expect that tag printed as type.
   */
  private static final String CATALOG = String.join("\n",
      "tags:",
      "  - server",
      "metrics:",
      "  base:",
      "    segment/added/bytes: { type: gauge }",
      "    jvm/mem/used: { type: gauge }",
      "    query/time: { type: timer }",
      "    segment/size: { type: histogram }",
      "  overlord:",
      "    segment/added/bytes: { type: counter, tags: [taskType|type] }",
      "    events/processed: { type: meter }",
      "");

  private static final String QUERY_TIME = event("query/time", "120", "");
  private static final String JVM_MEM = event("jvm/mem/used", "42.5", "");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Path of the catalog file written for the current test, passed to main after -m.
   */
  private String catalog;

  @Before
  public void writeCatalog() throws Exception {
    File file = tmp.newFile("catalog.yaml");
    Files.write(file.toPath(), CATALOG.getBytes(UTF_8));
    catalog = file.getPath();
  }

  /**
   * tags must be empty or begin with a comma, since it is pasted as extra JSON fields after
   * server. The server value h:8090 comes out as server=h_8090 in every expected line.
   */
  private static String event(String metric, String value, String tags) {
    return "Event [{\"feed\":\"metrics\",\"timestamp\":\"2026-12-16T00:00:00.000Z\",\"metric\":\"" + metric
        + "\",\"value\":" + value + ",\"server\":\"h:8090\"" + tags + "}]\n";
  }

  /** Runs main with the given standard input, its standard output going to buf. */
  private static void run(InputStream input, ByteArrayOutputStream buf, String... args) throws Exception {
    // The originals are kept so that the finally block restores them even when main throws,
    // leaving later tests with the real console.
    InputStream in = System.in;
    PrintStream out = System.out;
    try {
      System.setIn(input);
      System.setOut(new PrintStream(buf, true, "UTF-8"));
      DruidTcollector.main(args);
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
  }

  /** Runs main on the input and returns its lines without the timestamp, rate lines left out. */
  private static List<String> run(String input, String... args) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    run(new ByteArrayInputStream(input.getBytes(UTF_8)), buf, args);
    // Output lines have the form name timestamp value tags. Replacing the first run of digits
    // between spaces removes the timestamp, so "x 1700 40 server=h_8090" becomes "x 40
    // server=h_8090".
    return Arrays.stream(new String(buf.toByteArray(), UTF_8).split("\n"))
        .filter(line -> !line.contains("_rate "))
        .map(line -> line.replaceFirst(" \\d+ ", " "))
        .collect(Collectors.toList());
  }

  /** The distribution lines of one recorded value. */
  private static List<String> distribution(String metric, String value, String tags) {
    List<String> lines = new ArrayList<>();
    // A single recorded value makes every quantile, the max, the min and the mean equal to it, and
    // the standard deviation 0.0.
    for (String stat : "max mean min p50 p75 p95 p98 p99 p999".split(" ")) {
      lines.add(metric + "." + stat + " " + value + " " + tags);
    }
    lines.add(metric + ".stddev 0.0 " + tags);
    return lines;
  }

  @Test
  public void aggregatesCatalogMetricsAndSkipsTheRest() throws Exception {
    String task = ",\"taskType\":\"index kafka\"";
    // Only 100 + 50 = 150 matches the expected count, so the fraction is dropped and -5 is not
    // counted. The gauge keeps its last value, 40, because the event without a value field changes
    // nothing. The meter sums 3 + 2 = 5. There is no output line for the malformed or unknown
    // lines, nor for the segment/added/bytes event without taskType.
    List<String> lines = run(
        event("segment/added/bytes", "100.7", task)
            + event("segment/added/bytes", "50", task)
            + event("segment/added/bytes", "-5", task)
            + JVM_MEM
            + event("jvm/mem/used", "40", "")
            + QUERY_TIME
            + event("segment/size", "2048", "")
            + event("events/processed", "3", "")
            + "not an event line\n"
            + "Event [{not json}]\n"
            + event("unknown/metric", "1", "")
            + event("segment/added/bytes", "7", "")
            + "Event [{\"metric\":\"jvm/mem/used\",\"timestamp\":\"2026-12-16T00:00:00.000Z\",\"server\":\"h\"}]\n"
            + event("events/processed", "2", ""),
        "-m", catalog, "-r", "overlord");

    // Lines are expected grouped by type: gauges, counters, histograms, meters, timers.
    List<String> expected = new ArrayList<>(Arrays.asList(
        "druid.jvm.mem.used 40 server=h_8090",
        "druid.segment.added.bytes.count 150 server=h_8090 type=index_kafka",
        "druid.segment.size.count 1 server=h_8090"));
    expected.addAll(distribution("druid.segment.size", "2048.0", "server=h_8090"));
    expected.add("druid.events.processed.count 5 server=h_8090");
    expected.add("druid.query.time.count 1 server=h_8090");
    expected.addAll(distribution("druid.query.time", "120.0", "server=h_8090"));
    assertEquals(expected, lines);
  }

  @Test
  public void withoutRoleOnlyBaseApplies() throws Exception {
    // Without -r, segment/added/bytes stays a base gauge with no .count suffix and no type tag,
    // and events/processed is dropped because only the overlord section lists it.
    assertEquals(Collections.singletonList("druid.segment.added.bytes 7 server=h_8090"),
        run(event("segment/added/bytes", "7", ",\"taskType\":\"x\"") + event("events/processed", "3", ""),
            "-m", catalog));
  }

  @Test
  public void withoutCatalogFileUsesTheBundledOne() throws Exception {
    String tags = ",\"partition\":\"0\",\"tier\":\"hot\"";
    List<String> lines = run(
        event("segment/added/bytes", "9", tags + ",\"datasource\":\"wiki\",\"taskType\":\"index\"")
            + event("query/time", "5", tags),
        "-r", "overlord");
    // The tags are printed in alphabetical order.
    assertEquals("druid.segment.added.bytes.count 9 datasource=wiki partition=0 server=h_8090 tier=hot type=index",
        lines.get(0));
    assertEquals("druid.query.time.count 1 partition=0 server=h_8090 tier=hot", lines.get(1));
  }

  @Test(timeout = 30000)
  public void reportsEvery10SecondsWhileInputContinues() throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PipedOutputStream feed = new PipedOutputStream();
    // The pipe keeps standard input open, so any output seen while runner is still alive was
    // reported before end of input.
    PipedInputStream in = new PipedInputStream(feed);
    Thread runner = new Thread(() -> {
      try {
        run(in, buf, "-m", catalog);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    runner.start();
    feed.write(JVM_MEM.getBytes(UTF_8));
    feed.flush();
    // ByteArrayOutputStream.size is synchronized, so this loop sees what the runner thread writes.
    while (buf.size() == 0) {
      Thread.sleep(100);
    }
    assertTrue(runner.isAlive());
    assertTrue(buf.toString("UTF-8").startsWith("druid.jvm.mem.used "));
    // Closing the pipe gives main end of input so that it returns and join completes; the timeout
    // stops a hang.
    feed.close();
    runner.join();
  }

  @Test
  public void expiresMetricsNotUpdatedFor10Minutes() throws Exception {
    Constructor<DruidTcollector> constructor =
        DruidTcollector.class.getDeclaredConstructor(String.class, DruidMetricCatalog.class);
    constructor.setAccessible(true);
    // A null first argument builds the collector without a role, so only the base section applies.
    DruidTcollector tcollector =
        constructor.newInstance(null, DruidTcollector.readCatalog(new File(catalog).toURI().toURL()));
    Method processLine = DruidTcollector.class.getDeclaredMethod("processLine", String.class);
    processLine.setAccessible(true);
    processLine.invoke(tcollector, QUERY_TIME.trim());
    processLine.invoke(tcollector, JVM_MEM.trim());

    @SuppressWarnings("unchecked")
    Map<String, Long> lastReportTime = (Map<String, Long>) field(tcollector, "lastReportTime");
    // 600001 ms is one millisecond past ten minutes, so only query/time is old enough to be
    // removed. Keys are the metric name, a question mark, then the tags.
    lastReportTime.put("druid.query.time?server=h_8090", System.currentTimeMillis() - 600001);
    Method expireMetrics = DruidTcollector.class.getDeclaredMethod("expireMetrics");
    expireMetrics.setAccessible(true);
    expireMetrics.invoke(tcollector);

    MetricRegistry metrics = (MetricRegistry) field(tcollector, "metrics");
    assertEquals(Collections.singleton("druid.jvm.mem.used?server=h_8090"), metrics.getNames());
  }

  private static Object field(Object target, String name) throws Exception {
    // getDeclaredField looks only at fields declared in the object's own class.
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  @Test
  public void badCommandLinePrintsUsageAndExitsWith1() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    String[][] cases = {{"-x", "Unrecognized option: -x"}, {"-m", "Missing argument for option: m"}};
    for (String[] c : cases) {
      // A child JVM gives a real exit status. Merging standard error into standard output puts the
      // error message and the usage text in one stream. The stream is read to the end before
      // waitFor, so the child never blocks on a full pipe.
      Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
          DruidTcollector.class.getName(), c[0]).redirectErrorStream(true).start();
      String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
      assertEquals(1, process.waitFor());
      assertTrue(output, output.startsWith(c[1]) && output.contains("usage: DruidTcollector"));
    }
  }
}
