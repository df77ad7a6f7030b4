/*
 * Blocks a transition when an issue linked through a configured link type and direction is not in
 * one of the configured statuses. The link type setting is parsed into a direction and an ID, and
 * the linked issues are fetched through LinkUtil and optionally filtered to one issue type. Each
 * remaining issue's status ID is compared with the comma-separated list. The first mismatch throws
 * InvalidInputException with the configured message, or with a translated message naming that
 * issue's key and the allowed status names.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.groovy.ScriptManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkedIssuesStatusValidator extends GenericValidator
{
    private final I18nResolver i18nResolver;
    private Logger log = LoggerFactory.getLogger(LinkedIssuesStatusValidator.class);
    private final IssueLinkManager issueLinkManager;
    private final ConstantsManager constantsManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueManager issueManager;
    
    public LinkedIssuesStatusValidator(WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils,
            ThirdPartyPluginLicenseStorageManager licenseManager,
            I18nResolver i18nResolver, IssueLinkManager issueLinkManager,
            ConstantsManager constantsManager,
            IssueLinkTypeManager issueLinkTypeManager, IssueManager issueManager, ScriptManager scriptManager) {
    	super(workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager);
        this.i18nResolver = i18nResolver;
        this.issueLinkManager = issueLinkManager;
        this.constantsManager = constantsManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueManager = issueManager;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void doValidate(Map transientVars, Map args, PropertySet ps)
            throws WorkflowException {
        MutableIssue issue = getIssue();
        
        Long linkTypeId;

        // Read as "<direction>:<link type ID>": an "inward" prefix, in any case, selects inward
        // links, and the part after the colon is parsed as the ID.
        String rawLinkType = (String) args.get("selectedLinkType");
        String errorMessage = (String) args.get("errorMessage");
        String statuses = (String) args.get("statuses");
        String issueTypeId = (String) args.get("selectedIssueType"); // null = Any issue type
        
        // An issue that has a key but no ID is not validated, and the transition passes.
        if ((issue.getId() == null) && (issue.getKey() != null)) return;
        
        // Using the specified link type
        boolean isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");
        
        try {
            // An ID that is not a number logs an error and returns, letting the transition pass.
            linkTypeId =  new Long(Long.parseLong(rawLinkType.split(":")[1]));
        }
        catch (NumberFormatException e) {
            StringBuffer sb = new StringBuffer();
            log.error(sb.append("LinkedIssuesStatusValidator not configured with a valid link type ID: ").append(rawLinkType).append(" cannot be parsed.").toString());
            return;
        }
        

        List<IssueLink> links = LinkUtil.getIssueLinks(issueLinkManager, issueLinkTypeManager, issueManager, issue, linkTypeId, isInwardLink, true, true);
        for (IssueLink issueLink : links) {
            // The linked issue is the source of an inward link and the destination of an outward
            // one. When an issue type is selected, linked issues of other types are skipped.
            Issue linkedIssue = isInwardLink ? issueLink.getSourceObject() : issueLink.getDestinationObject();

            // Only check issues of the selected issue type
            if (!StringUtils.isBlank(issueTypeId) && !linkedIssue.getIssueTypeId().equals(issueTypeId)) continue;
            
            boolean inRightStatus = false;
            // Status IDs are compared exactly without trimming, so a list "1, 3" yields the token
            // " 3", which never matches status "3".
            StringTokenizer st = new StringTokenizer(statuses, ",");
            while (st.hasMoreTokens()) {
                String statusId = st.nextToken();
                if (linkedIssue.getStatusId().equals(statusId)) {
                    inRightStatus = true;
                    break;
                }
            }
            
            if (!inRightStatus) {
                String msg;
                // Only a null or empty message falls back to the generated text; a whitespace-only
                // message is used as is.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    msg = errorMessage;
                }
                else {
                    // Status names follow the order of the configured IDs and are joined by ", ".
                    // IDs with no matching status add nothing, so "1,99" gives just the first
                    // status name when 99 is unknown.
                    Collection<Status> allStatuses = constantsManager.getStatusObjects();
                    StringBuilder sb = new StringBuilder();
                    for (String statusId : statuses.split(",")) {
                        for (Status status : allStatuses) {
                            if (status.getId().equals(statusId)) {
                                if (sb.length() > 0) sb.append(", ");
                                sb.append(status.getNameTranslation());
                            }
                        }
                    }
                    msg = i18nResolver.getText("com.fenvedex.jmwe.linked.issues.status.validator.msg",
                            new Serializable[]{linkedIssue.getKey(), sb.toString()});
                }
                throw new InvalidInputException(msg);
            }
        }
    }
}
