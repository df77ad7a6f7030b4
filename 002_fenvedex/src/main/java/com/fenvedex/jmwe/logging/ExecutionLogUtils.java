/*
 * Derives correlation ids that tie execution logs to a workflow extension, then uses them to build
 * view parameters and to handle a save. Each id is a hash of the extensionId argument, or of the
 * whole argument map when that is absent, plus location details. These come from the runtime
 * WorkflowContext or, in the editor, from the current web request. The view and save paths call
 * caller-supplied callbacks to find logs, mark them outdated and migrate them. The class also cuts
 * the Jira log file around a timestamp, serializes logs to JSON with field filters and gives a
 * post-function configuration a fresh extensionId.
 */
package com.fenvedex.jmwe.logging;

import com.atlassian.jira.logging.JiraHomeAppender;
import com.atlassian.security.xml.SecureXmlParserFactory;
import com.fenvedex.jmwe.actions.models.ActionModel;
import com.fenvedex.jmwe.logging.models.ExecutionLogModel;
import com.fenvedex.jmwe.logging.storage.ExecutionOutcome;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.core.Appender;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import webwork.action.ActionContext;

public class ExecutionLogUtils {

    /**
     * CORRELATION_ID is both a Velocity parameter key and the form field that
     * handleSaveWorkflowExtension reads back as a String array.
     */
    public static final String EXECUTION_LOGS = "executionLogs";
    public static final String PREVIOUS_LOGS = "previousLogs";
    public static final String CORRELATION_ID = "correlationId";
    
    public static final Logger logger = LoggerFactory.getLogger(ExecutionLogUtils.class);
    
    /**
     * Runtime id. The base is the extensionId argument, or a hash of all arguments. With a
     * currentAction transient variable, ;ActionId is appended, and only when there is no
     * extensionId. Otherwise, unless ContainParentSharedAction is set, ;WorkflowName is appended,
     * plus ;WorkflowTransitionId when there is no extensionId. Example: extensionId abc in
     * workflow WF hashes abc;WorkflowName=WF, the same value as the two-string overload.
     */
    public static String getCorrelationId(WorkflowContext context) {
        Map<String, String> args = context.getArgs();
        boolean hasExistingId = args.containsKey("extensionId");
        String correlationId;
        if(hasExistingId) {
            correlationId = args.get("extensionId");
        } else {
            correlationId = toHash(args);
        }
        Map<String, Object> transientVars = context.getTransientVars();
        if(transientVars.containsKey("currentAction")) {
            if(!hasExistingId) {
                correlationId += ";ActionId=" + ((ActionModel)transientVars.get("currentAction")).getId();
            }
        }
        else if(!args.containsKey("ContainParentSharedAction")) {
            correlationId += ";WorkflowName=" + context.getWorkflowName();
            if(!hasExistingId) {
                correlationId += ";WorkflowTransitionId=" + transientVars.get("actionId");
            }
        }
        // The whole string is hashed again, so a raw extensionId never appears in the result.
        return toHash(correlationId);
    }
    
    public static String getCorrelationId(String extensionId, String workflowName) {
        String correlationId = extensionId + ";WorkflowName=" + workflowName;
        return toHash(correlationId);
    }
    
    /**
     * Editor-side id, with location details taken from the current request. Action and transition
     * details are added only when the arguments lack an extensionId.
     */
    public static String getCorrelationId(Map<String, String> args) {
        String correlationId;
        if(args.containsKey("extensionId")) {
            correlationId = args.get("extensionId");
        } else {
            correlationId = toHash(args);
        }
        return toHash(addWorkflowLocationContextSuffix(correlationId, !args.containsKey("extensionId")));
    }

    /**
     * Only the request's workflow name is appended, so this equals what getCorrelationId(args)
     * returns once the new extensionId is saved in the arguments.
     */
    public static String getNewCorrelationId(String newExtensionId) {
        return toHash(addWorkflowLocationContextSuffix(newExtensionId, false));
    }

    /**
     * Appends the first matching request detail. With extra details, a prefixActionId such as ab_7
     * gives ;ActionId=7, and failing that the actionId parameter is used. Otherwise a non-empty
     * workflowName is appended, plus workflowTransition when extra details are wanted.
     */
    private static String addWorkflowLocationContextSuffix(String correlationId, boolean addExtraLocationDetails) {
        try {
            Map<String, String[]> parameters = ActionContext.getRequest().getParameterMap();
            if(addExtraLocationDetails && parameters.containsKey("prefixActionId")) {
                correlationId += ";ActionId=" + parameters.get("prefixActionId")[0].split("_")[1];
            } else if(addExtraLocationDetails && parameters.containsKey("actionId")) {
                correlationId += ";ActionId=" + parameters.get("actionId")[0];
            } else if(parameters.containsKey("workflowName") && parameters.get("workflowName")[0].length() > 0) {
                correlationId += ";WorkflowName=" + parameters.get("workflowName")[0];
                if(addExtraLocationDetails) {
                    correlationId += ";WorkflowTransitionId=" + parameters.get("workflowTransition")[0];
                }
            }
        } catch (Exception e) { //Error from obtaining the request or accessing details from it
        }
        // Any failure keeps what was appended before it. A missing workflowTransition leaves the
        // ;WorkflowName part, and no request leaves the input unchanged.
        return correlationId;
    }

    /**
     * MD5 over the platform-default-charset bytes is read as an unsigned number and printed in
     * hex. Left-padding to 32 restores leading zeros that BigInteger drops: a digest starting with
     * byte 0x0a prints from a and becomes 0a. Without MD5, unpadded Base64 of the bytes is
     * returned instead.
     */
    private static String toHash(String original) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            BigInteger digest = new BigInteger(1, md5.digest(original.getBytes()));
            return StringUtils.leftPad(digest.toString(16), 32, "0");
        } catch (NoSuchAlgorithmException e) {
            return Base64.getEncoder().withoutPadding()
                    .encodeToString(original.getBytes());
        }
    }
    
    /**
     * Hashes args.toString(), so the result follows the map's printed form, including its entry
     * order.
     */
    private static String toHash(Map<String, String> args) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            BigInteger digest = new BigInteger(1, md5.digest(args.toString().getBytes()));
            return StringUtils.leftPad(digest.toString(16), 32, "0");
        } catch (NoSuchAlgorithmException e) {
            return Base64.getEncoder().withoutPadding()
                    .encodeToString(args.toString().getBytes());
        }
    }
    
    /**
     * The arguments are read through a getArgs method declared on the descriptor's own class;
     * getDeclaredMethod does not find inherited methods. Logs for the derived id are split into
     * current and outdated, and a null outdated flag counts as current.
     */
    public static void addVelocityParamsForView(Map<String, Object> params, AbstractDescriptor descriptor, Function<String, Collection<ExecutionLogModel>> findLogsCallback) {
        Map<String, String> args;
        try {
            args = (Map<String, String>) descriptor.getClass().getDeclaredMethod("getArgs").invoke(descriptor);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Cannot get velocity parameters for a Descriptor without arguments");
        }
        String correlationId = getCorrelationId(args);
        // partitioningBy always creates both keys, so the get calls below never return null, even
        // when there are no logs.
        Map<Boolean, List<ExecutionLogModel>> executionLogs = findLogsCallback
                .apply(correlationId).stream()
                .collect(Collectors.partitioningBy(
                        x -> Optional.ofNullable(x.isOutdated()).orElse(false)));
        try {
            // The list is stored before serializing, so an IOException leaves out only the HTML
            // entry. The pretty-printed JSON has its newlines stripped.
            params.put(EXECUTION_LOGS, executionLogs.get(false));
            params.put("executionLogsWithHtml", convertLogsToJson(executionLogs.get(false), false).replace("\n", ""));
        } catch (IOException e) {
            // do nothing
        }
        // The counts are longs: unacknowledged FAILURE or WARNING logs.
        params.put("currentUnacknowledgedErrors",
                executionLogs.get(false).stream()
                .filter(x -> x.getOutcome() == ExecutionOutcome.FAILURE && !x.isAcknowledged())
                .count());
        params.put("currentUnacknowledgedWarnings",
                executionLogs.get(false).stream()
                .filter(x -> x.getOutcome() == ExecutionOutcome.WARNING && !x.isAcknowledged())
                .count());
        try {
            params.put(PREVIOUS_LOGS, executionLogs.get(true));
            params.put("previousLogsWithHtml", convertLogsToJson(executionLogs.get(true), false).replace("\n", ""));
        } catch (IOException e) {
            // do nothing
        }
        params.put("previousUnacknowledgedErrors",
                executionLogs.get(true).stream()
                .filter(x -> x.getOutcome() == ExecutionOutcome.FAILURE && !x.isAcknowledged())
                .count());
        params.put("previousUnacknowledgedWarnings",
                executionLogs.get(true).stream()
                .filter(x -> x.getOutcome() == ExecutionOutcome.WARNING && !x.isAcknowledged())
                .count());
        // When needsExtensionId comes back in a submitted form, handleSaveWorkflowExtension
        // generates a new extensionId.
        if(!args.containsKey("extensionId")) {
            params.put("needsExtensionId", "YES");
        }
        params.put("extensionId", args.getOrDefault("extensionId", ""));
        params.put(CORRELATION_ID, correlationId);
    }
    
    
    /**
     * A submitted correlationId counts as real unless it is the literal $correlationId. Whenever
     * the field is present, even as that literal, its logs are marked outdated first. A new UUID
     * extensionId goes into newDescriptorParams when needsExtensionId is present or no real id
     * exists. Logs migrate to the new id only from a real old id.
     */
    public static void handleSaveWorkflowExtension(
            Map<String, Object> formParams, Map<String, String> newDescriptorParams,
            BiConsumer<String, String> migrateLogsCallback, Consumer<String> markAsOutdatedCallback) {
        boolean hasCorrelationId = formParams.containsKey(CORRELATION_ID) && !((String[])formParams.get(CORRELATION_ID))[0].equals("$" + CORRELATION_ID);
        if(formParams.containsKey(CORRELATION_ID)) {
            markAsOutdatedCallback.accept(((String[])formParams.get(CORRELATION_ID))[0]);
        }
        if(formParams.containsKey("needsExtensionId")
                || !hasCorrelationId) {
            String newExtensionId = UUID.randomUUID().toString();
            String newId = getNewCorrelationId(newExtensionId);
            newDescriptorParams.put("extensionId", newExtensionId);
            if(hasCorrelationId) {
                String oldId = ((String[])formParams.get(CORRELATION_ID))[0];
                migrateLogsCallback.accept(oldId, newId);
            }
        }
    }
    
    /**
     * Uses logDate.toString() with dots turned into commas to compare with line prefixes of the
     * form yyyy-MM-dd HH:mm:ss,SSS, which matches how a java.sql.Timestamp prints. The whole file
     * is read into memory. Null is returned when there is no log file, no match or a read error.
     */
    public static String fetchJiraLogs(Long logId, Date logDate) {
        logger.info("Fetching Jira logs for id: {} - Execution date: {}", logId, logDate.toString());
        String outFilePath = getJiraLogFilePath();
        if(outFilePath==null) { // No JiraHomeAppender or no output file
            logger.error("No JiraHomeAppender or no output file found while getting Jira logs for logId={}", logId);
            return null;
        }
        try (Stream<String> linesStream = Files.lines(Paths.get(outFilePath), StandardCharsets.ISO_8859_1)
        ) {
            List<String> lines = linesStream.collect(Collectors.toList());
            String logTimestamp = logDate.toString().replace(".", ",");
            // This is the upper mark, one second later and printed the same way: an execution at
            // 10:11:12,5 gives 10:11:13,5.
            String afterTimestamp = new Timestamp(logDate.getTime() + 1000L).toString().replace(".", ",");
            Pattern dateLikePattern = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d");
            int i = 0;
            int indexBeforeLog = -1;
            int indexLog = 0;
            int indexAfterLog = lines.size();
            String potentiallyDatePortion;
            while (i < lines.size()) {
                if(lines.get(i).length() > 23) { //Only dated lines can be examined for timestamp (23 characters)
                    potentiallyDatePortion = lines.get(i).substring(0, 23);
                    // Plain string comparison works because the fixed-width prefix sorts like
                    // time. For example, 12,5 is a prefix of 12,500, so it compares lower and that
                    // line matches.
                    if(dateLikePattern.matcher(potentiallyDatePortion).matches() &&
                           logTimestamp.compareTo(potentiallyDatePortion) <= 0) {
                        indexLog = i;
                        indexBeforeLog = i != 0 ? (i - 1) : i;
                        break;
                    }
                }
                i++;
            }
            if(indexBeforeLog == -1) { // Nothing found
                logger.info("No logs found before logId={}, execution timestamp={}", logId, logTimestamp);
                return null;
            }
            // Walks back over undated continuation lines, such as stack traces, to the dated line
            // that opens the previous entry, or to the top of the file.
            while(indexBeforeLog > 0) {
                if(lines.get(indexBeforeLog).length() > 23) {
                    potentiallyDatePortion = lines.get(indexBeforeLog).substring(0, 23);
                    if(dateLikePattern.matcher(potentiallyDatePortion).matches()) { //Check if still date-like regardless of date after
                        break;
                    }
                }
                indexBeforeLog--;
            }
            // The first dated line at or after the upper mark is kept, and the cut falls before
            // the second one. If there is no second one, the output runs to the end of the file.
            boolean nextLogFound = false;
            i = indexLog + 1;
            while (i < lines.size()) {
                if(lines.get(i).length() > 23) { //Only dated lines can be examined for timestamp
                    potentiallyDatePortion = lines.get(i).substring(0, 23);
                    if(dateLikePattern.matcher(potentiallyDatePortion).matches() &&
                            afterTimestamp.compareTo(potentiallyDatePortion) <= 0) {
                        if(!nextLogFound) {
                            nextLogFound = true;
                        } else {
                            indexAfterLog = i;
                            break;
                        }
                    }
                }
                i++;
            }
            return String.join("\n", lines.subList(indexBeforeLog, indexAfterLog));
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * First looks for a JiraHomeAppender on the log4j 1.x root logger. Failing that, reflection
     * reads the log4j2 core logger from a field named logger inside this SLF4J logger and calls
     * getFile on its filelog appender. Any failure there logs a warning and returns null.
     */
    private static String getJiraLogFilePath() {
        Enumeration<org.apache.log4j.Appender> logAppenders = org.apache.log4j.Logger.getRootLogger().getAllAppenders();
        while(logAppenders.hasMoreElements()) {
            Object appender = logAppenders.nextElement();
            if(appender instanceof JiraHomeAppender) {
                return ((JiraHomeAppender) appender).getFile();
            }
        }
        try {
            Field loggerField = logger.getClass().getDeclaredField( "logger" );
            loggerField.setAccessible( true );
            org.apache.logging.log4j.core.Logger _logger = (org.apache.logging.log4j.core.Logger) loggerField.get(logger);
            Map<String, Appender> appenders = _logger.getContext().getConfiguration().getAppenders();
            Appender appender = appenders.get("filelog");
            Method getFile = appender.getClass().getMethod("getFile");
            return (String) getFile.invoke(appender);
        } catch (Exception e) {
            logger.warn(e.getMessage());
            return null;
        }
    }

    public static String convertLogToJson(ExecutionLogModel log, boolean formatForDownload) throws IOException {
        return executionLogObjectMapper(formatForDownload).writeValueAsString(log);
    }

    public static String convertLogsToJson(Collection<ExecutionLogModel> logs, boolean formatForDownload) throws IOException {
        return executionLogObjectMapper(formatForDownload).writeValueAsString(logs);
    }

    /**
     * Jackson applies each filter to classes naming its id. For downloads, download-filter drops
     * timeDifference, userFullName and userAvatar. For the view, only args is dropped, through
     * location-download-filter.
     */
    private static ObjectWriter executionLogObjectMapper(boolean formatForDownload) {
        ObjectMapper mapper = new ObjectMapper();
        SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        if(formatForDownload) {
            filterProvider.addFilter(
                    "download-filter",
                    SimpleBeanPropertyFilter.serializeAllExcept("timeDifference", "userFullName", "userAvatar"))
                    .addFilter("location-download-filter", SimpleBeanPropertyFilter.serializeAllExcept());
        } else {
            filterProvider.addFilter(
                    "download-filter",
                    SimpleBeanPropertyFilter.serializeAllExcept())
                    .addFilter("location-download-filter", SimpleBeanPropertyFilter.serializeAllExcept("args"));
        }
        mapper.setFilters(filterProvider);
        return mapper.writerWithDefaultPrettyPrinter();
    }

    /**
     * Replaces the text of the first arg element named extensionId with a new UUID, which changes
     * every correlation id derived from it. Each arg element checked needs a name attribute.
     * Without such an element the XML is written back unchanged, always without an XML
     * declaration.
     */
    public static String getConfigurationWithNewExtensionId(String configuration) {
        Document newConfiguration = null;
        try(InputStream is = new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8))) {
            newConfiguration = SecureXmlParserFactory.newDocumentBuilder().parse(is);
        } catch (SAXException | IOException e) {
            throw new RuntimeException("Could not parse post-function configuration");
        }
        NodeList arguments = newConfiguration.getElementsByTagName("arg");
        for(int i =0;i<arguments.getLength();i++) {
            boolean isExtensionId = "extensionId".equals(arguments.item(i).getAttributes().getNamedItem("name").getTextContent());
            if(isExtensionId) {
                arguments.item(i).setTextContent(UUID.randomUUID().toString());
                break;
            }
        }
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(newConfiguration), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new RuntimeException("Could not write post-function configuration");
        }
    }
}
