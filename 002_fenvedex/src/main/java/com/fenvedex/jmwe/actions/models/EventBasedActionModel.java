/*
 * Models an event-triggered action, built either from JSON through the annotated constructor or
 * from stored transfer objects through the two from factories. Both factories share
 * getBuilderFromTO, which parses the stored event JSON, splits comma-separated project and
 * issue-type strings into lists and copies the scalar flags. Each factory then adds its own
 * post-function array and draft flag before building. validate adds a non-null event check on top
 * of the parent's checks.
 */
package com.fenvedex.jmwe.actions.models;

import com.fenvedex.jmwe.actions.storage.DraftEventBasedActionTO;
import com.fenvedex.jmwe.actions.storage.EventBasedActionTO;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuperBuilder
@Getter
public class EventBasedActionModel extends ActionModel {
	private static final Logger log = LoggerFactory.getLogger(EventBasedActionModel.class);

	/**
	 * Only event and enable have setters; every other field is final once the model is built.
	 */
	@Setter
	private Event event;
	private final boolean ignoreJMWEChanges;
	private final List<String> projects;
	private final List<String> issueTypes;
	private final String jQL;
	private final String groovyExpression;
	@Setter
	private boolean enable;

	@JsonCreator
	public EventBasedActionModel(
			@JsonProperty("id") String id,
			@JsonProperty("name") String name,
			@JsonProperty("description") String description,
			@JsonProperty("postFunctions") List<PostFunctionModel> postFunctions,
			@JsonProperty("event") Event event,
			@JsonProperty("ignoreJMWEChanges") boolean ignoreJMWEChanges,
			@JsonProperty("projects") List<String> projects,
			@JsonProperty("issueTypes") List<String> issueTypes,
			@JsonProperty("jql") String jQL,
			@JsonProperty("groovyExpression") String groovyExpression,
			@JsonProperty("enable") boolean enable,
			@JsonProperty("stopAtErrors") boolean stopAtErrors,
			@JsonProperty("draft") boolean isDraft
	) {
		super(id, name, description, postFunctions, stopAtErrors, isDraft);
		this.event = event;
		this.ignoreJMWEChanges = ignoreJMWEChanges;
		this.projects = projects;
		this.issueTypes = issueTypes;
		this.jQL = jQL;
		this.groovyExpression = groovyExpression;
		this.enable = enable;
	}

	/**
	 * Accepts the base transfer type, and the draft factory passes its DraftEventBasedActionTO
	 * here, so that type must be assignable to EventBasedActionTO.
	 */
	private static EventBasedActionModelBuilder<?, ?> getBuilderFromTO(
			EventBasedActionTO entity) {
		Event event = null;

		// Unreadable event JSON only logs a warning and leaves event null, so the build still
		// succeeds but validate later rejects the model.
		try {
			event = new ObjectMapper().readValue(entity.getEvent(), Event.class);
		} catch (IOException e) {
			log.warn("Could not deserialize event JSON");
		}

		return EventBasedActionModel.builder()
				.id(entity.getID())
				.name(entity.getName())
				.description(entity.getDescription())
				.event(event)
				.ignoreJMWEChanges(entity.getIgnoreJMWEChanges())
				.projects(
						StringUtils.isNotBlank(entity.getProjects()) ? Arrays.asList(entity.getProjects().split(","))
								: Collections.emptyList())
				.issueTypes(StringUtils.isNotBlank(entity.getIssueTypes()) ? Arrays.asList(entity.getIssueTypes().split(","))
						: Collections.emptyList())
				.jQL(entity.getJQL())
				.groovyExpression(entity.getGroovyExpression())
				.enable(entity.getEnable())
				.stopAtErrors(entity.getStopAtErrors());
	}

	/**
	 * Reads getPostFunctions and marks the model as not a draft, while the draft overload reads
	 * getDraftPostFunctions and marks it as a draft.
	 */
	public static EventBasedActionModel from(EventBasedActionTO entity) {
		return getBuilderFromTO(entity)
				.postFunctions(Arrays.stream(entity.getPostFunctions()).map(PostFunctionModel::from)
						.collect(Collectors.toList()))
				.isDraft(false)
				.build();
	}

	public static EventBasedActionModel from(DraftEventBasedActionTO entity) {
		return getBuilderFromTO(entity)
				.postFunctions(
						Arrays.stream(entity.getDraftPostFunctions()).map(PostFunctionModel::from)
								.collect(Collectors.toList()))
				.isDraft(true)
				.build();
	}

	@Override
	public void validate() {
		super.validate();
		// Runs after the parent checks, so their failures surface first. A null here usually
		// traces back to a failed parse in getBuilderFromTO.
		if (getEvent() == null) {
			throw new IllegalArgumentException("Event cannot be null");
		}
	}
}
