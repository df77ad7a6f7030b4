// Stand-in for Jira's screens and field configuration schemes (the plug-in's host), written for this project from its
// callers: every project and issue type uses one default screen, one tab holding every field an issue can be given
// (the stand-in keeps no screen configuration); a custom field is relevant where it has a configuration.
package jira.standin;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.project.Project;

import java.util.List;
import java.util.stream.Collectors;

public class Screens implements IssueTypeScreenSchemeManager, FieldConfigSchemeManager {
    private final Fields fields;

    public Screens(Fields fields) {
        this.fields = fields;
    }

    @Override
    public IssueTypeScreenScheme getIssueTypeScreenScheme(Project project) {
        return issueType -> operation -> () -> List.of(defaultTab());
    }

    private FieldScreenTab defaultTab() {
        List<FieldScreenLayoutItem> items = fields.getOrderableFields().stream().map(Field::getId).sorted()
                .map(id -> (FieldScreenLayoutItem) () -> id).collect(Collectors.toList());
        return () -> items;
    }

    @Override
    public boolean isRelevantForIssueContext(IssueContext issueContext, ConfigurableField field) {
        return !(field instanceof CustomField) || ((CustomField) field).getRelevantConfig(issueContext) != null;
    }
}
