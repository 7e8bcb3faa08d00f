/*
 * Opens a repository session in init from a named group of repo.* properties. For each document,
 * mapValue fetches the repository object whose id is the document's r_object_id and downloads its
 * content to a local file. It then returns the mapped property's value unchanged. The session is
 * kept in sess, so init must succeed before mapValue runs.
 */
package com.weldero.monorail.tools.transform;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;

/**
 * XMLExtractorMapper
 * 
 * Downloads the content of the object given by r_object_id to a local file;
 * the property value itself is returned unchanged.
 * 
 */
public class XMLExtractorMapper extends AbstractPropertyValueMapper
{
    IDfSession sess;

    public void init(Properties props, String propertyPrefix)
            throws ValueMapperException
    {
        try
        {
            // The prefix's repositoryInfo value picks the key group, e.g. repositoryInfo=main
            // reads repo.main.name, repo.main.username, repo.main.password and repo.main.domain.
            String repoInfo = props.getProperty(propertyPrefix
                    + ".repositoryInfo");
            String repoName = props.getProperty("repo." + repoInfo + ".name");
            String repoUsername = props.getProperty("repo." + repoInfo
                    + ".username");
            String repoPassword = props.getProperty("repo." + repoInfo
                    + ".password");
            String repoDomain = props.getProperty("repo." + repoInfo
                    + ".domain");

            IDfClient clt = new DfClient();
            IDfLoginInfo li = new DfLoginInfo();
            li.setUser(repoUsername);
            // Password and domain are set only when present in the properties.
            if (repoPassword != null)
                li.setPassword(repoPassword);
            if (repoDomain != null)
                li.setDomain(repoDomain);

            sess = clt.newSession(repoName, li);

        } catch (DfException dfe)
        {
            dfe.printStackTrace();
            // Only DfException is caught and turned into a ValueMapperException here.
            throw new ValueMapperException("Repository information incorrect or incomplete!");
        }
    }

    public String mapValue(DB db, DBObject dbo, String propName)
            throws ValueMapperException
    {
       String objectId = (String)dbo.get("r_object_id");
       
       try
       {
        IDfSysObject sysObj = (IDfSysObject)sess.getObject(new DfId(objectId));
        LogManager.getLogger(getClass()).debug("Handle to object " + objectId + " obtained", null, null);
        // The returned path is only logged, and nothing from the content affects the result.
        String tmpFile = sysObj.getFile("");
        LogManager.getLogger(getClass()).debug("Content downloaded to: " + tmpFile, null, null);
       } catch (DfException dfe)
       {
           dfe.printStackTrace();
           throw new ValueMapperException("Error accessing or parsing XML");
       }
       
        // The property is read again after the download, so the field keeps its current value.
        return (String) dbo.get(propName);
    }
}
