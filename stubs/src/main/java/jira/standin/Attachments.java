// Stand-in for Jira's attachment store (the plug-in's host): attachments kept in memory with their content; an
// image's thumbnail is the image itself (no scaling).
package jira.standin;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.util.io.InputStreamConsumer;

import org.ofbiz.core.entity.GenericValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class Attachments implements AttachmentManager, ThumbnailManager {
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<Long, Attachment> attachments = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> contents = new ConcurrentHashMap<>();

    /** An attachment of an issue (null: of none yet, as a temporary upload). */
    public Attachment create(Issue issue, String filename, String mimetype, byte[] content) {
        Long id = ids.incrementAndGet();
        Map<String, Object> row = new HashMap<>(Map.of("id", id, "filename", filename, "mimetype", mimetype, "filesize", (long) content.length));
        if (issue != null) {
            row.put("issue", issue.getId());
        }
        Attachment attachment = new Attachment(null, new GenericValue(null, row));
        attachments.put(id, attachment);
        contents.put(id, content.clone());
        return attachment;
    }

    /** The attachments of a stored issue (one not created yet has none). */
    @Override
    public List<Attachment> getAttachments(Issue issue) {
        return attachments.values().stream().filter(a -> issue.getId() != null && issue.getId().equals(a.getIssueId())).collect(Collectors.toList());
    }

    @Override
    public Attachment getAttachment(Long id) {
        return attachments.get(id);
    }

    @Override
    public <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
        byte[] content = contents.get(attachment.getId());
        if (content == null) {
            throw new IOException("No content for attachment " + attachment.getId());
        }
        return consumer.withInputStream(new ByteArrayInputStream(content));
    }

    @Override
    public <T> T streamThumbnailContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
        return streamAttachmentContent(attachment, consumer);
    }
}
