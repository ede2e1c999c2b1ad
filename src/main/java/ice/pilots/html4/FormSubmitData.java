/*
 * Gathers a form's name/value pairs for submission. When the form is multipart and POST, pairs and
 * files go to a MultipartEncoder. Otherwise they are joined into a URL-encoded string.
 * prepareContentLoader then hands the result to the loader as the request body, and
 * toLocationSearchPart returns the encoded string for use as a query part.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;

import java.io.File;
import java.net.URLEncoder;

/**
 * Holds state of submit code for forms
 *
 */
class FormSubmitData
{
    private boolean multipartFormData, post;
    private MultipartEncoder encoder;
    private StringBuffer dataToSubmit;
    
    FormSubmitData(boolean multipartFormData)
    { 
        // With a single argument the form is treated as POST.
        this(multipartFormData, true); 
    }
    FormSubmitData(boolean multipartFormData, boolean post)
    { 
        this.multipartFormData = multipartFormData;
        this.post = post;
        dataToSubmit = new StringBuffer(100);
        // The encoder exists only in multipart POST mode. Every method repeats this same test
        // before using it.
        if(this.multipartFormData && this.post)
            encoder = new MultipartEncoder();
    }
    
    void appendFileData(String name, String fileLocation)
    {
        if((name == null) || (name.length() == 0) || (fileLocation == null))
            return;

        if(multipartFormData && post)
        {
            encoder.appendFile(name, fileLocation);
        }
        else
        {
            // without multipart encoding only the file name is sent
            String fileName = fileLocation != null ? (new File(fileLocation)).getName() : "";
            appendData(name, fileName);
        }
    }

    void appendData(String name, String value)
    {
        if((name == null) || (name.length() == 0) || value == null)
            return;

        if(multipartFormData && post)
        {
            encoder.appendData(name, value);
        }
        else
        {
            // Pairs are joined with "&" in call order. For example name "a b" with value "x&y"
            // adds "a+b=x%26y".
            if(dataToSubmit.length() > 0)
                dataToSubmit.append("&");
            dataToSubmit.append(URLEncoder.encode(name));
            dataToSubmit.append("=");
            String dv = URLEncoder.encode(value);
            dataToSubmit.append(dv);
        }
    }
    
    void prepareContentLoader(ContentLoader loader)
    {
        if(multipartFormData && post)
            loader.setPostStream(encoder.getHeader(), encoder);
        else
            loader.setPostData("application/x-www-form-urlencoded", dataToSubmit.toString().getBytes());
    }
    
    String toLocationSearchPart()
    {
        // In multipart POST mode the data travels in the body, so there is no query part.
        if(multipartFormData && post)
            return "";

        return dataToSubmit.toString();
    }
}
