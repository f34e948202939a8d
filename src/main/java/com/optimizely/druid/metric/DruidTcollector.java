package com.optimizely.druid.metric;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.io.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Reads Druid monitoring metric events, aggregates them and reports into the tcollector stdout
 * interface at regular intervals.
 * </p>
 * <p>
 *   A metric catalog YAML file defines the set of interesting metrics and how to name their metric
 *   event sources. There are two global config parameters, 'tags' and 'metrics'.
 *   <ul>
 *     <li>tags:
 *     A set of tags that voids an event if it doesn't contain them.
 *     It will add all tags present to each metric event.
 *     <ul>
 *       <li>Simple tags are indicated by just a name and with the same name in metric events.</li>
 *       <li>Tag renaming is denoted by writing them as <event tag name>|<tcollector tag name>.</li>
 *     </ul>
 *     </li>
 *     <li>metrics:
 *     A map of roles > metric names > configuration
 *     A metric's configuration is taken from its role if present there, otherwise from the base role.
 *     The tags included are a union of the global tags and the one defined under the metric.
 *
 *       <pre>
 * tags:
 *   - server
 *   - partition
 *   - tier
 * metrics:
 *   overlord:
 *     segment/added/bytes: { type: counter, tags: [datasource, taskType|type] }
 *   middleManager:
 *     task/run/time: { type: counter, tags: [datasource, taskType|type] }
 *       </pre>
 *     </li>
 *   </ul>
 * </p>
 *
 */
public class DruidTcollector {
  private static final Logger LOG = LoggerFactory.getLogger(DruidTcollector.class);

  /**
   * matches() needs the whole line to fit. Group 1 is the JSON payload, and other lines are
   * skipped silently.
   */
  private static final Pattern EVENT_PATTERN = Pattern.compile("Event \\[(.*)\\]");

  /**
   * A registry entry not updated for this long is removed on the next expiry pass.
   */
  private static final long METRIC_EXPIRE_MS = 600000; // 10mins
  private static final long REPORT_INTERVAL_MS = 10000; // 10s

  private final MetricRegistry metrics;
  private final DruidMetricAggregator aggregator;
  private final ObjectMapper objectMapper;

  private final ConcurrentMap<String, Long> lastReportTime;

  private DruidTcollector(String role, DruidMetricCatalog catalog) {
    this.metrics = new MetricRegistry();
    this.aggregator = new DruidMetricAggregator(metrics, role, catalog);
    this.objectMapper = new ObjectMapper();
    this.lastReportTime = new ConcurrentHashMap<>();
  }

  private static DruidTcollector parseArgs(String[] args) throws IOException {
    Options options = new Options();
    OptionBuilder.withLongOpt("metric-catalog");
    OptionBuilder.withDescription("Metric catalog YAML file");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("file");
    OptionBuilder.withType(File.class);
    options.addOption(OptionBuilder.create('m'));

    OptionBuilder.withLongOpt("role");
    OptionBuilder.withDescription("The Druid role the metrics were emitted for");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("string");
    options.addOption(OptionBuilder.create('r'));

    final File metricFile;
    final String role;

    try {
      CommandLine cmd = new GnuParser().parse(options, args);
      metricFile = (File) cmd.getParsedOptionValue("metric-catalog");
      role = cmd.getOptionValue("role");
    } catch (ParseException e) {
      System.out.println(e.getMessage());
      new HelpFormatter().printHelp(
          "DruidTcollector",
          "Aggregate Druid metric events to produce tcollector compatible metrics", options, "", true);
      // Null signals bad arguments after help is printed; main exits with status 1.
      return null; // help
    }


    // Without -m, the bundled classpath resource is used. getResource throws if it is absent.
    DruidMetricCatalog metricCatalog = readCatalog(metricFile == null ?
        Resources.getResource("druid-metrics.yaml") :
        metricFile.toURI().toURL());
    return new DruidTcollector(role, metricCatalog);
  }

  public static void main(String[] args) throws Exception {
    final DruidTcollector tcollector = parseArgs(args);
    if (tcollector == null) {
      System.exit(1);
      return;
    }

    final InputStream in = System.in;
    final PrintStream out = System.out;

    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    // Expiry shares the single-threaded executor with the reporter, so a report and an expiry pass
    // never run at the same time. The first pass runs one expiry period after start.
    ScheduledFuture<?> trimmer = executor.scheduleWithFixedDelay(
        tcollector::expireMetrics, METRIC_EXPIRE_MS, METRIC_EXPIRE_MS, TimeUnit.MILLISECONDS);
    try (ScheduledReporter reporter = new TcollectorConsoleReporter(tcollector.metrics, out, executor);
         BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
      reporter.start(REPORT_INTERVAL_MS, TimeUnit.MILLISECONDS);
      // Blocks on the main thread until stdin reaches end of input. Leaving the try closes the
      // reporter.
      reader.lines().forEach(tcollector::processLine);
    }
    // Input is exhausted, so stop the periodic expiry.
    trimmer.cancel(true);
  }

  public static DruidMetricCatalog readCatalog(URL url) throws IOException {
    ObjectMapper catalogMapper = new ObjectMapper(new YAMLFactory());
    // The catalog writes types in lower case, such as "type: counter".
    catalogMapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
    return catalogMapper.readValue(url, DruidMetricCatalog.class);
  }

  // Synchronized with expireMetrics, so a pass never removes a metric updated but not yet marked.
  private synchronized void processLine(String line) {
    Matcher matcher = EVENT_PATTERN.matcher(line);
    if (!matcher.matches()) {
      return;
    }

    try {
      final MetricEvent event = objectMapper.readValue(matcher.group(1), MetricEvent.class);
      String metricName = aggregator.aggregate(event);

      // If not ignored, mark metric as seen.
      if (metricName != null) {
        // Keyed by the registry name, so expireMetrics can match it against registry entries.
        lastReportTime.put(metricName, System.currentTimeMillis());
      }
    } catch (IOException e) {
      // Malformed JSON is logged and the line skipped. Processing continues with the next line.
      LOG.error("Failed at event parsing", e);
    }
  }

  private synchronized void expireMetrics() {
    LOG.info("Expiring metrics...");
    // With now at 1,000,000 ms the cutoff is 400,000, so a key last seen at 300,000 is removed.
    long cutoff = System.currentTimeMillis() - METRIC_EXPIRE_MS;
    for (String name: metrics.getMetrics().keySet()) {
      // Registry names with no recorded time count as expired.
      long ts = lastReportTime.getOrDefault(name, 0L);
      if (ts < cutoff) {
        LOG.info("Expired {}", name);
        lastReportTime.remove(name);
        metrics.remove(name);
      }
    }
  }
}
