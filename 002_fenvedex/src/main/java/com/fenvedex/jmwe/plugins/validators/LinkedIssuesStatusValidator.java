/*
 * Checks the statuses of an issue's related issues, found through LinkUtil for the configured link
 * type and optionally limited to one issue type. The conditionMode argument sets two flags, bNot
 * and bAll. Together they decide which related issues the filter keeps, and whether a non-empty or
 * an empty result counts as the failure. The kept issues' keys are joined into one string. In the
 * all and none modes that string lists the offending issues; in the one modes it lists the
 * satisfying issues. The error is reported against the subtasks field, using the configured
 * message or a translated default that names the statuses.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.fenvedex.jsd.adapter.JSDAdapterService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class LinkedIssuesStatusValidator extends GenericValidator {
	    private final I18nResolver i18nResolver;
	    private Logger log = LoggerFactory.getLogger(LinkedIssuesStatusValidator.class);
	    private final IssueLinkManager issueLinkManager;
	 	private final ConstantsManager constantsManager;
	 	private final IssueLinkTypeManager issueLinkTypeManager;
	    private final IssueManager issueManager;
	    private final SearchService searchService;
	    

	    public LinkedIssuesStatusValidator(WorkflowUtils workflowUtils,
	    		FieldCollectionsUtils fieldCollectionsUtils,
	    		PluginLicenseManager licenseManager,
	    		I18nResolver i18nResolver,
	    		IssueLinkManager issueLinkManager,
				ConstantsManager constantsManager,
				IssueLinkTypeManager issueLinkTypeManager,
				IssueManager issueManager,
				ScriptManager scriptManager, SearchService searchService, JSDAdapterService jsdAdapterService, LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService) {
	        	super(workflowUtils, fieldCollectionsUtils, licenseManager,scriptManager,jsdAdapterService,logManagerFactory,executionLogsService);
	            this.i18nResolver = i18nResolver;
	            this.issueLinkManager = issueLinkManager;
	        	this.constantsManager=constantsManager;
	        	this.issueLinkTypeManager=issueLinkTypeManager;
	        	this.issueManager=issueManager;
				this.searchService=searchService;
	    }

	    protected void doValidate(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
	    	MutableIssue issue = getIssue();
	        String rawLinkType=Utils.decodeTemplate((String) args.get("selectedLinkType"));
            String errorMessage=(String) args.get("errorMessage");
            String statuses=(String) args.get("statuses");
            String issueTypeId=(String) args.get("selectedIssueType");
            // Mode flags: all-in-status gives bNot false and bAll true, none-in-status gives true
            // and true, and one-not-in-status gives true and false. A missing mode behaves like
            // all-in-status. Any other value, such as one-in-status, gives false and false.
            boolean bNot= "none-in-status".equals(args.get("conditionMode")) || "one-not-in-status".equals(args.get("conditionMode")) ;
            boolean bAll=  (args.get("conditionMode")==null) || "all-in-status".equals(args.get("conditionMode")) || "none-in-status".equals(args.get("conditionMode"));
            
	        // An issue with a key but no id is skipped without any check.
	        if (issue.getId()==null && issue.getKey()!=null) {
	        	return;
	        }
	        
	        IssueRelationType issueRelationType = new IssueRelationType(rawLinkType, issueLinkTypeManager);
            // Existing links are included as well as new ones (the second true), and the kept
            // issues end up as one comma-joined key string.
            String errorIssues=LinkUtil.relatedIssuesStream(issueLinkManager, issueManager, issue, issueRelationType, true, true,transientVars,
										new WorkflowContext(transientVars,args,ps).toString(), issue,scriptManager,searchService,1000,ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser())
									.filter(linkedIssue-> {
									// An issue of another type is dropped in every mode, so it
									// neither causes nor satisfies the check.
									if (StringUtils.isNotBlank(issueTypeId) && !issueTypeId.equals(linkedIssue.getIssueTypeId())) return false;
									// statuses is a comma-separated list of status ids. Tokens are
									// compared as they are, with no trimming.
									StringTokenizer st = new StringTokenizer(statuses, ",");
									boolean bFound=false;
									// A related issue that is not already a MutableIssue is
									// reloaded by id before its status id is read.
									linkedIssue = linkedIssue instanceof MutableIssue? (MutableIssue)linkedIssue: issueManager.getIssueObject(linkedIssue.getId());
									while (st.hasMoreTokens()) {
										String statusId = st.nextToken();
										if (linkedIssue.getStatusId().equals(statusId)) {
											bFound=true;
											break;
										}
									}
									// The XOR keeps an issue when bFound fits the mode.
									// all-in-status keeps !bFound, none-in-status keeps bFound,
									// one-in-status keeps bFound, and one-not-in-status keeps
									// !bFound. For all-in-status with statuses "3,5" and related
									// issues in status 3 and status 4, only the issue in status 4
									// is kept.
									return bFound ^ !bNot ^ !bAll;
									})
									.map( linkedIssue -> linkedIssue.getKey())
									.collect(Collectors.joining(", "));
	        // In the all and none modes any kept issue is a violation, so a non-empty key list
	        // fails. For example, errorIssues "AB-2" produces the default message naming AB-2 and
	        // the status names.
	        if (bAll) {
	            if (StringUtils.isNotBlank(errorIssues)) {
                    String msg;
                    if (errorMessage!=null && errorMessage.length()>0) {
                        msg= errorMessage;
                    } else {
                        // The default message lists status names in the configured id order, and
                        // ids that match no status are left out.
                        Collection<Status> allStatuses = constantsManager.getStatuses();
                        StringBuilder sb = new StringBuilder();
                        for (String statusId : statuses.split(",")) {
                            for (Status status : allStatuses) {
                                if (status.getId().equals(statusId)) {
                                    if (sb.length() > 0) sb.append(", ");
                                    sb.append(status.getNameTranslation());
                                }
                            }
                        }

                        msg = i18nResolver.getText(bNot?"com.fenvedex.jmwe.linked.issues.status.validator.all.not.msg":"com.fenvedex.jmwe.linked.issues.status.validator.all.msg", errorIssues, sb.toString());
                    }
					setExceptionMessage(workflowUtils.getFieldFromKey("subtasks"), msg, msg, transientVars, false);
	            }
	        } else {
	            // In the one modes the kept issues are those that satisfy the condition. The check
	            // therefore fails only when none is kept, including when the issue has no related
	            // issues at all.
	            if(StringUtils.isBlank(errorIssues)) {
                    String msg;
                    if (errorMessage!=null && errorMessage.length()>0) {
                        msg= errorMessage;
                    } else {
                        Collection<Status> allStatuses = constantsManager.getStatuses();
                        StringBuilder sb = new StringBuilder();
                        for (String statusId : statuses.split(",")) {
                            for (Status status : allStatuses) {
                                if (status.getId().equals(statusId)) {
                                    if (sb.length() > 0) sb.append(", ");
                                    sb.append(status.getNameTranslation());
                                }
                            }
                        }

                        // This default message takes only the status names, not issue keys,
                        // because no issue was kept.
                        msg = i18nResolver.getText(bNot?"com.fenvedex.jmwe.linked.issues.status.validator.one.not.msg":"com.fenvedex.jmwe.linked.issues.status.validator.one.msg", sb.toString());
                    }
					setExceptionMessage(workflowUtils.getFieldFromKey("subtasks"), msg, msg, transientVars, false);
	            }
	        }
	    }
}
