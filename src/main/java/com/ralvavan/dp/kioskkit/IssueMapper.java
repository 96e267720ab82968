/*
 * Builds an Issue from one raw query row by walking the column-name and value arrays side by side
 * and passing each value to the setter picked by its column name. Text columns are copied as they
 * are, flag columns go through Boolean.parseBoolean, and unknown columns are skipped. As an
 * ORMLite RawRowMapper, mapRow is called once per result row and returns a fresh Issue each time.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.j256.ormlite.dao.RawRowMapper;

/**
 * Mapper pour les issues.
 * 
 */
class IssueMapper implements RawRowMapper<Issue>
{
    @SuppressWarnings("deprecation")
    @Override
    public Issue mapRow(String[] columns, String[] values)
    {
        Issue issue = new Issue();
        
        // Index i pairs a column name with its value, so values must have at least as many entries
        // as columns; an empty columns array gives an Issue with only the defaults from its
        // constructor.
        for (int i = 0; i < columns.length; i++)
        {
            String column = columns[i];
            String value = values[i];

            // A null value leaves the field as the constructor set it, instead of passing null to
            // a setter or turning it into false through Boolean.parseBoolean.
            if (value == null)
            {
                continue;
            }

            // contentEquals is an exact, case-sensitive match, so a column returned as "ID" or
            // under an alias falls through every branch and its value is dropped without notice.
            if (column.contentEquals("id"))
            {
                issue.setId(value);
            }
            else if (column.contentEquals("name"))
            {
                issue.setName(value);
            }
            else if (column.contentEquals("description"))
            {
                issue.setDescription(value);
            }
            else if (column.contentEquals("version"))
            {
                issue.setVersion(value);
            }
            else if (column.contentEquals("type"))
            {
                issue.setType(value);
            }
            else if (column.contentEquals("publicationDate"))
            {
                issue.setPublicationDate(null);
            }
            else if (column.contentEquals("acquired"))
            {
                // parseBoolean gives true only for "true" in any letter case, so a stored "1" maps
                // to false.
                issue.setAcquired(Boolean.parseBoolean(value));
            }
            else if (column.contentEquals("read"))
            {
                issue.setRead(Boolean.parseBoolean(value));
            }
            else if (column.contentEquals("test"))
            {
                issue.setTest(Boolean.parseBoolean(value));
            }
            else if (column.contentEquals("readDate"))
            {
                issue.setReadDate(null);
            }
            else if (column.contentEquals("manifest"))
            {
                issue.setManifest(value);
            }
            else if (column.contentEquals("buuyingState"))
            {
                issue.setBuying(Boolean.parseBoolean(value));
            }
            else if (column.contentEquals("coverId"))
            {
                issue.setCoverId(value);
            }
            else if (column.contentEquals("coverIds"))
            {
                issue.setCoverIds(value);
            }
            else if (column.contentEquals("summaryId"))
            {
                issue.setSummaryId(value);
            }
            else if (column.contentEquals("summaryIds"))
            {
                issue.setSummaryIds(value);
            }
            else if (column.contentEquals("previewId"))
            {
                issue.setPreviewId(value);
            }
            else if (column.contentEquals("previewIds"))
            {
                issue.setPreviewIds(value);
            }
            else if (column.contentEquals("thumbnailId"))
            {
                issue.setThumbnailId(value);
            }
            else if (column.contentEquals("thumbnailIds"))
            {
                issue.setThumbnailIds(value);
            }
        }

        return issue;
    }
}
