// Stand-in for Jira's SearchService (JQL over the stored issues) (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parses JQL (clauses "field op value", AND / OR / NOT, parentheses, ORDER BY) and evaluates it over the stored
 * issues. Fields: system fields by id or JQL name, custom fields by name or cf[id]. Operators: = != ~ !~ > >= < <=
 * IN, NOT IN, IS [NOT] EMPTY. Values: words, quoted text, lists, currentUser(), now(), relative dates (-2d, 4h).
 */
public class Jql implements SearchService {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"(?:\\\\.|[^\"])*\"|'(?:\\\\.|[^'])*'|!=|!~|>=|<=|[=~<>(),]|[^\\s=!~<>(),\"']+)");
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("type", "issuetype"), Map.entry("key", "issuekey"), Map.entry("resolved", "resolutiondate"),
            Map.entry("due", "duedate"), Map.entry("component", "components"), Map.entry("fixversion", "fixVersions"),
            Map.entry("affectedversion", "versions"), Map.entry("label", "labels"), Map.entry("createddate", "created"),
            Map.entry("updateddate", "updated"), Map.entry("resolutiondate", "resolutiondate"));

    private final Issues issues;
    private final AuthContext authContext;

    public Jql(Issues issues, AuthContext authContext) {
        this.issues = issues;
        this.authContext = authContext;
    }

    /** A parsed query: its text, the condition it puts on issues, and its order. */
    static class ParsedQuery implements Query {
        final String jql;
        final Predicate<Issue> where;
        final Comparator<Issue> order;

        ParsedQuery(String jql, Predicate<Issue> where, Comparator<Issue> order) {
            this.jql = jql;
            this.where = where;
            this.order = order;
        }

        @Override
        public String getQueryString() {
            return jql;
        }

        @Override
        public String toString() {
            return jql;
        }
    }

    @Override
    public ParseResult parseQuery(ApplicationUser searcher, String query) {
        MessageSetImpl errors = new MessageSetImpl();
        try {
            return new ParseResult(new Parser(query, searcher).parse(), errors);
        } catch (IllegalArgumentException e) {
            errors.addErrorMessage("Error in the JQL Query: " + e.getMessage());
            return new ParseResult(null, errors);
        }
    }

    /**
     * This stub always returns an empty message set. Jira's validateQuery reports errors for a
     * query it cannot run, such as an unknown field or a bad value.
     */
    @Override
    public MessageSet validateQuery(ApplicationUser searcher, Query query) {
        return new MessageSetImpl();
    }

    /**
     * A query that parseQuery did not build is parsed here with the logged-in user, not the
     * searcher passed to search. currentUser() is also fixed when the query is parsed. Jira
     * resolves functions when the search runs, for that searcher.
     */
    private List<Issue> run(Query query) {
        ParsedQuery parsed = query instanceof ParsedQuery ? (ParsedQuery) query
                : new Parser(query.getQueryString(), authContext.getLoggedInUser()).parse();
        return issues.all().stream().filter(parsed.where).sorted(parsed.order).collect(Collectors.toList());
    }

    @Override
    public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) {
        // The searcher is ignored and every stored issue that matches is returned. Jira leaves out
        // issues the searcher may not browse, so here searchOverrideSecurity and searchCount give
        // the same results as search.
        List<Issue> all = run(query);
        int start = Math.min(pager.getStart(), all.size());
        int end = pager.getMax() < 0 ? all.size() : Math.min(all.size(), start + pager.getMax());
        return new SearchResults<>(new ArrayList<>(all.subList(start, end)), all.size());
    }

    @Override
    public SearchResults<Issue> searchOverrideSecurity(ApplicationUser searcher, Query query, PagerFilter pager) {
        return search(searcher, query, pager);
    }

    @Override
    public long searchCount(ApplicationUser searcher, Query query) {
        return run(query).size();
    }

    @Override
    public long searchCountOverrideSecurity(ApplicationUser searcher, Query query) {
        return searchCount(searcher, query);
    }

    // ---- values of an issue's field, as JQL compares them

    /** The values a clause on the field matches against: names, keys and ids of what the field holds. */
    List<Object> valuesOf(Issue issue, String field) {
        List<Object> out = new ArrayList<>();
        switch (field.toLowerCase(Locale.ROOT)) {
            case "project":
                add(out, issue.getProjectObject());
                break;
            case "issuekey":
            case "id":
                out.add(issue.getKey());
                out.add(String.valueOf(issue.getId()));
                break;
            case "parent":
                if (issue.getParentObject() != null) {
                    out.add(issue.getParentObject().getKey());
                    out.add(String.valueOf(issue.getParentId()));
                }
                break;
            case "summary":
            case "description":
            case "environment":
            case "assignee":
            case "reporter":
            case "creator":
            case "status":
            case "priority":
            case "resolution":
            case "issuetype":
            case "labels":
            case "components":
            case "fixversions":
            case "versions":
            case "created":
            case "updated":
            case "duedate":
            case "resolutiondate":
                add(out, ((StandinIssue) issue).storedValue(canonical(field)));
                break;
            case "text":
                add(out, issue.getSummary());
                add(out, issue.getDescription());
                break;
            default:
                CustomField customField = customField(field);
                if (customField == null) {
                    throw new IllegalArgumentException("Field '" + field + "' does not exist or you do not have permission to view it.");
                }
                add(out, issue.getCustomFieldValue(customField));
        }
        return out;
    }

    private static String canonical(String field) {
        switch (field.toLowerCase(Locale.ROOT)) {
            case "fixversions":
                return "fixVersions";
            default:
                return field.toLowerCase(Locale.ROOT);
        }
    }

    private CustomField customField(String field) {
        Matcher cf = Pattern.compile("cf\\[(\\d+)]", Pattern.CASE_INSENSITIVE).matcher(field);
        if (cf.matches()) {
            return issues.fields.getCustomFieldObject(Long.valueOf(cf.group(1)));
        }
        return issues.fields.getCustomFieldObjects().stream().filter(f -> f.getName().equalsIgnoreCase(field)
                || f.getId().equalsIgnoreCase(field)).findFirst().orElse(null);
    }

    private static void add(List<Object> out, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> add(out, v));
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).values().forEach(v -> add(out, v));
        } else if (value instanceof ApplicationUser) {
            out.add(((ApplicationUser) value).getName());
            out.add(((ApplicationUser) value).getKey());
        } else if (value instanceof IssueConstant) {
            out.add(((IssueConstant) value).getName());
            out.add(((IssueConstant) value).getId());
        } else if (value instanceof Project) {
            out.add(((Project) value).getKey());
            out.add(((Project) value).getName());
            out.add(String.valueOf(((Project) value).getId()));
        } else if (value instanceof Version) {
            out.add(((Version) value).getName());
            out.add(String.valueOf(((Version) value).getId()));
        } else if (value instanceof ProjectComponent) {
            out.add(((ProjectComponent) value).getName());
            out.add(String.valueOf(((ProjectComponent) value).getId()));
        } else if (value instanceof Option) {
            out.add(((Option) value).getValue());
            out.add(String.valueOf(((Option) value).getOptionId()));
        } else if (value instanceof Label) {
            out.add(((Label) value).getLabel());
        } else if (value instanceof Group) {
            out.add(((Group) value).getName());
        } else {
            out.add(value);
        }
    }

    private static boolean equal(Object actual, String expected) {
        if (actual instanceof Date) {
            Date date = date(expected);
            return date != null && ((Date) actual).getTime() == date.getTime();
        }
        if (actual instanceof Number) {
            try {
                return ((Number) actual).doubleValue() == Double.parseDouble(expected);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return String.valueOf(actual).equalsIgnoreCase(expected);
    }

    private static int compare(Object actual, String expected) {
        if (actual instanceof Date) {
            Date date = date(expected);
            if (date == null) {
                throw new IllegalArgumentException("Date value '" + expected + "' is invalid.");
            }
            return ((Date) actual).compareTo(date);
        }
        if (actual instanceof Number) {
            return Double.compare(((Number) actual).doubleValue(), Double.parseDouble(expected));
        }
        return String.valueOf(actual).compareToIgnoreCase(expected);
    }

    /** A date value: absolute ("2024-01-31", "2024-01-31 10:00"), relative ("-2d", "4w", "-1h"), or now(). */
    static Date date(String text) {
        Matcher relative = Pattern.compile("([-+]?\\d+)([wdhm])").matcher(text.trim());
        if (relative.matches()) {
            long amount = Long.parseLong(relative.group(1));
            long unit = Map.of("w", 7 * 86400000L, "d", 86400000L, "h", 3600000L, "m", 60000L).get(relative.group(2));
            return new Date(System.currentTimeMillis() + amount * unit);
        }
        if ("now()".equalsIgnoreCase(text)) {
            return new Date();
        }
        try {
            return FieldInput.date(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // ---- parser

    private class Parser {
        private final String jql;
        private final ApplicationUser searcher;
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String jql, ApplicationUser searcher) {
            this.jql = jql == null ? "" : jql;
            this.searcher = searcher;
            Matcher m = TOKEN.matcher(this.jql);
            int end = 0;
            while (m.find() && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            if (!this.jql.substring(end).trim().isEmpty()) {
                throw new IllegalArgumentException("cannot read '" + this.jql.substring(end).trim() + "'");
            }
        }

        ParsedQuery parse() {
            Predicate<Issue> where = pos < tokens.size() && !isWord("order") ? or() : i -> true;
            Comparator<Issue> order = Comparator.comparing(Issue::getId).reversed();
            if (isWord("order")) {
                pos++;
                expectWord("by");
                Comparator<Issue> byFields = null;
                do {
                    String field = field(next());
                    boolean desc = false;
                    if (isWord("asc") || isWord("desc")) {
                        desc = next().equalsIgnoreCase("desc");
                    }
                    Comparator<Issue> one = Comparator.<Issue, Comparable>comparing(issue -> sortKey(issue, field),
                            Comparator.nullsLast(Comparator.<Comparable>naturalOrder()));
                    one = desc ? one.reversed() : one;
                    byFields = byFields == null ? one : byFields.thenComparing(one);
                } while (accept(","));
                order = byFields;
            }
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Expecting either 'OR' or 'AND' but got '" + tokens.get(pos) + "'.");
            }
            return new ParsedQuery(jql, where, order);
        }

        @SuppressWarnings("rawtypes")
        private Comparable sortKey(Issue issue, String field) {
            if (field.equals("issuekey")) {
                return issue.getId();
            }
            List<Object> values = valuesOf(issue, field);
            return values.isEmpty() ? null : values.get(0) instanceof Comparable ? (Comparable) values.get(0) : values.get(0).toString();
        }

        private Predicate<Issue> or() {
            Predicate<Issue> left = and();
            while (isWord("or")) {
                pos++;
                left = left.or(and());
            }
            return left;
        }

        private Predicate<Issue> and() {
            Predicate<Issue> left = not();
            while (isWord("and")) {
                pos++;
                left = left.and(not());
            }
            return left;
        }

        private Predicate<Issue> not() {
            if (isWord("not") || accept("!")) {
                if (isWord("not")) {
                    pos++;
                }
                return not().negate();
            }
            if (accept("(")) {
                Predicate<Issue> inner = or();
                expect(")");
                return inner;
            }
            return clause();
        }

        private Predicate<Issue> clause() {
            String field = field(next());
            String op = next().toLowerCase(Locale.ROOT);
            if (op.equals("is")) {
                boolean negate = isWord("not") && next() != null;
                String empty = next();
                if (!empty.equalsIgnoreCase("empty") && !empty.equalsIgnoreCase("null")) {
                    throw new IllegalArgumentException("Expecting EMPTY after IS but got '" + empty + "'.");
                }
                Predicate<Issue> isEmpty = issue -> valuesOf(issue, field).isEmpty();
                return negate ? isEmpty.negate() : isEmpty;
            }
            if (op.equals("not")) {
                expectWord("in");
                return in(field).negate();
            }
            if (op.equals("in")) {
                return in(field);
            }
            String value = value();
            switch (op) {
                case "=":
                    return isEmptyWord(value) ? issue -> valuesOf(issue, field).isEmpty()
                            : issue -> valuesOf(issue, field).stream().anyMatch(v -> equal(v, value));
                // In this stub an issue whose field is empty matches != because no value equals
                // the text. Jira leaves issues with an empty field out of != results. The same
                // holds for !~ and NOT IN below.
                case "!=":
                    return isEmptyWord(value) ? issue -> !valuesOf(issue, field).isEmpty()
                            : issue -> valuesOf(issue, field).stream().noneMatch(v -> equal(v, value));
                // ~ is a case-insensitive substring match with every * removed. Jira's ~ matches
                // words of the indexed text, not arbitrary substrings.
                case "~":
                    return issue -> valuesOf(issue, field).stream().anyMatch(v -> contains(v, value));
                case "!~":
                    return issue -> valuesOf(issue, field).stream().noneMatch(v -> contains(v, value));
                case ">":
                    return issue -> valuesOf(issue, field).stream().anyMatch(v -> compare(v, value) > 0);
                case ">=":
                    return issue -> valuesOf(issue, field).stream().anyMatch(v -> compare(v, value) >= 0);
                case "<":
                    return issue -> valuesOf(issue, field).stream().anyMatch(v -> compare(v, value) < 0);
                case "<=":
                    return issue -> valuesOf(issue, field).stream().anyMatch(v -> compare(v, value) <= 0);
                default:
                    throw new IllegalArgumentException("The operator '" + op + "' is not supported.");
            }
        }

        private boolean contains(Object actual, String text) {
            String wanted = text.replace("*", "").toLowerCase(Locale.ROOT);
            return String.valueOf(actual).toLowerCase(Locale.ROOT).contains(wanted);
        }

        private Predicate<Issue> in(String field) {
            expect("(");
            List<String> values = new ArrayList<>();
            if (!accept(")")) {
                do {
                    values.add(value());
                } while (accept(","));
                expect(")");
            }
            return issue -> valuesOf(issue, field).stream().anyMatch(v -> values.stream().anyMatch(value -> equal(v, value)));
        }

        private boolean isEmptyWord(String value) {
            return value.equalsIgnoreCase("empty") || value.equalsIgnoreCase("null");
        }

        /** One value: text, or a function (currentUser(), now()) evaluated at parse time. */
        private String value() {
            String token = next();
            if (token.startsWith("\"") || token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
            }
            if (accept("(")) {
                expect(")");
                switch (token.toLowerCase(Locale.ROOT)) {
                    case "currentuser":
                        if (searcher == null) {
                            throw new IllegalArgumentException("currentUser() needs a logged-in user");
                        }
                        return searcher.getName();
                    case "now":
                        return "now()";
                    default:
                        throw new IllegalArgumentException("Unable to find JQL function '" + token + "()'.");
                }
            }
            return token;
        }

        private String field(String token) {
            String name = token.startsWith("\"") || token.startsWith("'") ? token.substring(1, token.length() - 1) : token;
            return ALIASES.getOrDefault(name.toLowerCase(Locale.ROOT), name);
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("The query '" + jql + "' ends too early.");
            }
            return tokens.get(pos++);
        }

        private boolean isWord(String word) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
        }

        private boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equals(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("Expecting '" + token + "' at " + (pos < tokens.size() ? "'" + tokens.get(pos) + "'" : "the end"));
            }
        }

        private void expectWord(String word) {
            if (!isWord(word)) {
                throw new IllegalArgumentException("Expecting '" + word + "'.");
            }
            pos++;
        }
    }
}
