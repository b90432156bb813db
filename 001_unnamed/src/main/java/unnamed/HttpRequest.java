/*
 * Holds one HTTP request's state: its connection, response body, status code, and its cancelled,
 * finished and failed flags.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

class HttpRequest
{
	HttpRequest(Callback callback)
	{
	}

	public HttpConnection	connection;
	public boolean			cancelled	= false;
	public String			body;
	public boolean			finished	= false;
	public boolean			failed		= false;
	public int				statusCode	= 0;
}
