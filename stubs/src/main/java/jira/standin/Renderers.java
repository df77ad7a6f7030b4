// Stand-in for Jira's renderers and field layouts (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.project.Project;

import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * One field layout (Jira's default: summary required, description, environment and comment rendered as wiki markup,
 * other texts as plain text) and the two renderers: plain text (escaped, line breaks kept) and a small wiki markup
 * renderer (paragraphs, h1.-h6. headings, *bold*, _italic_, [text|url] links).
 */
public class Renderers implements RendererManager, FieldLayoutManager {
    public static final String TEXT_RENDERER = "jira-text-renderer";
    public static final String WIKI_RENDERER = "atlassian-wiki-renderer";
    private static final Set<String> WIKI_FIELDS = Set.of(IssueFieldConstants.DESCRIPTION, IssueFieldConstants.ENVIRONMENT,
            IssueFieldConstants.COMMENT);

    private final FieldManager fieldManager;

    public Renderers(FieldManager fieldManager) {
        this.fieldManager = fieldManager;
    }

    private final FieldLayout defaultLayout = new FieldLayout() {
        public Long getId() {
            return null;
        }

        public FieldLayoutItem getFieldLayoutItem(String fieldId) {
            OrderableField field = fieldManager.getOrderableField(fieldId);
            return field == null ? null : new FieldLayoutItem() {
                public String getRendererType() {
                    return WIKI_FIELDS.contains(fieldId) ? WIKI_RENDERER : TEXT_RENDERER;
                }
            };
        }
    };

    @Override
    public FieldLayout getFieldLayout(Project project, String issueTypeId) {
        // Every project and issue type gets this one layout here. Jira picks it from the project's
        // field configuration scheme.
        return defaultLayout;
    }

    @Override
    public FieldLayout getEditableDefaultFieldLayout() {
        return defaultLayout;
    }

    @Override
    public JiraRendererPlugin getRendererForField(FieldLayoutItem fieldLayoutItem) {
        return getRendererForType(fieldLayoutItem == null ? TEXT_RENDERER : fieldLayoutItem.getRendererType());
    }

    @Override
    public JiraRendererPlugin getRendererForType(String rendererType) {
        boolean wiki = WIKI_RENDERER.equals(rendererType);
        return new JiraRendererPlugin() {
            public String render(String value, IssueRenderContext context) {
                if (value == null) {
                    return "";
                }
                return wiki ? wiki(value) : StringEscapeUtils.escapeHtml4(value).replace("\n", "<br/>");
            }
        };
    }

    /**
     * Covers only part of Jira's wiki markup; lists, tables and macros are not rendered.
     */
    private static String wiki(String text) {
        StringBuilder html = new StringBuilder();
        for (String block : text.split("\\n\\s*\\n")) {
            String escaped = StringEscapeUtils.escapeHtml4(block.trim())
                    .replaceAll("\\*([^*\\n]+)\\*", "<b>$1</b>")
                    .replaceAll("(^|\\W)_([^_\\n]+)_(\\W|$)", "$1<em>$2</em>$3")
                    .replaceAll("\\[([^|\\]]+)\\|([^\\]]+)]", "<a href=\"$2\">$1</a>");
            if (escaped.matches("h[1-6]\\.\\s.*")) {
                html.append("<h").append(escaped.charAt(1)).append('>').append(escaped.substring(4))
                        .append("</h").append(escaped.charAt(1)).append('>');
            } else if (!escaped.isEmpty()) {
                html.append("<p>").append(escaped.replace("\n", "<br/>\n")).append("</p>");
            }
        }
        return html.toString();
    }
}
