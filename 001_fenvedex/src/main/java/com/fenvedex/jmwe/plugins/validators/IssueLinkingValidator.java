/*
 * Validates an issue's links during a transition. It gathers the linked issues of one configured
 * type and direction, or of every type when the setting is "*:*", checks their count against
 * optional minimum and maximum bounds, and can run a Groovy condition against each linked issue.
 * The mode decides whether links already on the issue count ("requireLinks") and whether a link
 * being created must match the configured type ("validateNewLinks"). Configurations stored without
 * a mode get one derived from older settings. Each failed check throws InvalidInputException
 * carrying the configured errorMessage, while a non-numeric link type ID only logs and lets the
 * transition pass.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class IssueLinkingValidator extends GenericValidator
{
    private final I18nResolver i18nResolver;
    private final IssueLinkManager issueLinkManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueManager issueManager;
    
    public IssueLinkingValidator(WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils,
            ThirdPartyPluginLicenseStorageManager licenseManager,
            I18nResolver i18nResolver, IssueLinkManager issueLinkManager,
            IssueLinkTypeManager issueLinkTypeManager,
            IssueManager issueManager, ScriptManager scriptManager) {
    	super(workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager);
        this.i18nResolver = i18nResolver;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueManager = issueManager;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void doValidate(Map transientVars, Map args, PropertySet ps)
            throws WorkflowException {
        MutableIssue issue = (MutableIssue) transientVars.get("issue");
        
        Long linkTypeId = null;
        String rawLinkType = (String) args.get("selectedLinkType"); // either "*:*" or "<inward/outward>:<link type ID>"
        String errorMessage = (String) args.get("errorMessage");
        // Only the exact value "yes" makes the Groovy condition apply to every linked issue;
        // anything else, including null, requires just one issue to pass.
        boolean checkAllLinkedIssues = "yes".equals(args.get("checkAllLinkedIssues"));
        String minLinkedIssuesStr = (String) args.get("minLinkedIssues");
        String maxLinkedIssuesStr = (String) args.get("maxLinkedIssues");
        String validatorMode = (String) args.get("validatorMode"); // Options: "requireLinks" | "requireNewLinks" | "validateNewLinks" (null = old trigger definition)
        
        // Derivation for older definitions: a minLinkedIssues of "0" wins over
        // includeExistingLinks, so min "0" with include "yes" still gives validateNewLinks.
        if (StringUtils.isBlank(validatorMode)) {
	        String includeExistingLinks = (String) args.get("includeExistingLinks");
	        if ("0".equals(minLinkedIssuesStr)) {
	            validatorMode = "validateNewLinks";
	        } else if ("yes".equals(includeExistingLinks)) {
	        	validatorMode = "requireLinks";
	        } else {
	        	validatorMode = "requireNewLinks";
	        }
        }
        
        Set<Issue> linkedIssues;
        
        // If the issue has a key but no ID, there's no point validating anything - exit early
        if ((issue.getId() == null) && (issue.getKey() != null)) return;
        
        // Only requireLinks asks LinkUtil to include links that already exist; the other two modes
        // pass false.
        boolean includeExistingLinks = validatorMode.equals("requireLinks");

        if ("*:*".equals(rawLinkType)) {
            // Counting all links
            linkedIssues = LinkUtil.getAllLinkedIssues(issueLinkManager, issueManager, issue, true, includeExistingLinks);
        }
        else {
            // Counting links of the specified type and direction
            boolean isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");
            
            // For "outward:10003", isInwardLink is false and linkTypeId becomes 10003. A
            // non-numeric ID logs an error and returns, so the transition is not blocked.
            try {
                linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
            }
            catch (NumberFormatException e) {
                StringBuffer sb = new StringBuffer();
                log.error(sb.append("IssueLinkingValidator not configured with a valid link type ID: ").append(rawLinkType).append(" cannot be parsed.").toString());
                return;
            }
            
            // This is a Set, so several links to the same issue count once toward the bounds.
            linkedIssues = new HashSet<Issue>();
            
            List<IssueLink> links = LinkUtil.getIssueLinks(issueLinkManager, issueLinkTypeManager, issueManager, issue, linkTypeId, isInwardLink, true, includeExistingLinks);
            for (IssueLink issueLink : links) {
                // An inward link has the other issue as its source, and an outward link has it as
                // its destination.
                Issue linkedIssue = isInwardLink ? issueLink.getSourceObject() : issueLink.getDestinationObject();
                
                linkedIssues.add(linkedIssue);
            }
        }
        
        // With all link types in validateNewLinks mode, finding no links ends validation
        // successfully before the bounds are checked.
        if (validatorMode.equals("validateNewLinks") && "*:*".equals(rawLinkType) && linkedIssues.size() == 0)
        	return;

        // With a specific type in validateNewLinks mode, a transition that creates no link passes.
        // One that does must create the configured type in the configured direction, where any
        // prefix other than exactly "outward" means Direction.IN, so "inward:10003" needs an
        // inward link of type 10003.
        if (validatorMode.equals("validateNewLinks") && !"*:*".equals(rawLinkType)) {
	        IssueLinkType issueLinkTypeBeingCreated = LinkUtil.getIssueLinkTypeBeingCreated(issue);
	        if (issueLinkTypeBeingCreated == null) {
	            return;
	        }
	        if (
	                !(
	                        issueLinkTypeBeingCreated.getId().equals(linkTypeId)
	                        && LinkUtil.getIssueLinkDirectionBeingCreated(issue).equals(
	                                rawLinkType.split(":")[0].equals("outward") ? Direction.OUT : Direction.IN
	                        )
	                )
	        ) {
	            throw new InvalidInputException(errorMessage);
	        }
        }
        
        // Blank bounds are skipped, and Integer.parseInt throws on non-numeric text. With min 1
        // and max 3, two linked issues pass while zero or four fail.
        if (!StringUtils.isBlank(minLinkedIssuesStr)) {
            int minLinkedIssues = Integer.parseInt(minLinkedIssuesStr);
            if (linkedIssues.size() < minLinkedIssues) {
                throw new InvalidInputException(errorMessage);
            }
        }
        if (!StringUtils.isBlank(maxLinkedIssuesStr)) {
            int maxLinkedIssues = Integer.parseInt(maxLinkedIssuesStr);
            if (linkedIssues.size() > maxLinkedIssues) {
                throw new InvalidInputException(errorMessage);
            }
        }
        
        String groovyCondition = Utils.decodeTemplate((String) args.get("groovyExpression"));
        
        // The condition runs only when the decoded script is non-blank. The issue, originalIssue
        // and transientVars variables are bound once, and linkedIssue is rebound on the same
        // expression for each linked issue.
        if (!StringUtils.isBlank(groovyCondition)) {
            groovyCondition = Utils.decodeTemplate(groovyCondition);
            GroovyExpression expression = new GroovyExpression(groovyCondition, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", getIssue());
            expression.addIssueVariable("originalIssue", this.getOriginalIssue());
            
            // With checkAllLinkedIssues, the first failing issue throws and an empty set passes.
            // Without it, at least one issue must pass, so an empty set fails.
            boolean onePasses = false;
            for (Issue linkedIssue : linkedIssues) {
                expression.addIssueVariable("linkedIssue", linkedIssue);
                
                boolean passes = expression.evalAsBoolean();
                onePasses = onePasses || passes;
                if (!passes && checkAllLinkedIssues) {
                    throw new InvalidInputException(errorMessage);
                }
            }
            if (!checkAllLinkedIssues && !onePasses) {
                throw new InvalidInputException(errorMessage);
            }
        }
    }
}
