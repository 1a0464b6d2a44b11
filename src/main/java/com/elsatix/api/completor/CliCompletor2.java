package com.elsatix.api.completor;

import com.elsatix.api.Doc;
import com.elsatix.api.Par;
import com.elsatix.api.SubApi;
import com.elsatix.api.dynamic.DynamicServiceCompletor;
import com.elsatix.api.dynamic.DynamicServiceMetaDataProvider;
import com.elsatix.api.dynamic.MetaData;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Completor that accepts an API class. Method calls of the API are tab-completed method names, 
 * parameter calls are tab-completed parameter nmames.<br><br>
 */
public class CliCompletor2 implements DynamicServiceCompletor {

	private static Logger logger = Logger.getLogger(CliCompletor2.class);

	protected final Class<?> apiInterface;
	/**
	 * Descent state shared by complete() and descendApi(). currentItem indexes parts and ends just
	 * past the last resolved token. complete() resets all of it, so every call starts at the root API.
	 */
	protected int currentItem;
	protected Method currentMethod;
	protected String currentDynamicService;
	protected MetaData currentMetaData;
	/**
	 * descendApi allows a null provider, but addDynamicServices uses it directly. The empty-buffer
	 * path therefore needs a provider set; the other call runs only once descendApi has found
	 * metadata.
	 */
	private DynamicServiceMetaDataProvider metadata;

	/**
	 * Construct completor for the given API.
	 */
	public CliCompletor2(Class<?> apiInterface)
	{
		super();
		this.apiInterface = apiInterface;
	}

	@Override
	public void setDynamicServiceMetaDataProvider(DynamicServiceMetaDataProvider dm)
	{
		metadata = dm;
	}


	/**
	 * Completes the buffer and adds the candidates to the list.
	 */
	@SuppressWarnings("unchecked")
	public int complete(String buffer, int cursor, List list)
	{
		/*
		 * in case of name completion, the cursor position indicates the start position 
		 * of the entire word currently typed, e.g. 'Your API call: currentData currentDa' would
		 * return cur_pos = 17 (length includes space). Right after tab, we are at cur_pos = 29,
		 * i.e. to the right of the last 'a' way behind the typed subword. The 'complete' message
		 * expects as return value cur_pos = 17, i.e. 12 positions to the left. As we don't have
		 * direct access to the number of characters of the full word, we comput this from the
		 * individual parts of the buffer (see buffer.lastIndexOf(lastArg) later on).
		 */
		currentItem = 0;
		currentMethod = null;
		currentDynamicService = null;
		currentMetaData = null;

		// Returned unchanged when no branch adds candidates.
		int pos = cursor;
		String parts[] = parseBuffer(buffer);
		// An empty or all-space buffer offers every annotated method and dynamic service of the
		// root API, replacing from position 0.
		if (parts.length == 0)
		{
			List<String> methods = completeMethod("*", apiInterface);

			addDynamicServices("*", apiInterface, methods);

			if (!methods.isEmpty())
				list.addAll(methods);

			// perform the alpha sorting, the user expects
			// a sorted list no matter what the actual packaging is
			Collections.sort(list);
			return 0;
		}
		else
		{
			// find most specific Api class currentApi for the statement typed 
			Class<?> currentApi = descendApi(parts, apiInterface);

			// last added element, need to check for method completion as well as
			// dynamic services
			if (currentItem == parts.length - 1)
			{
				// just pressed tab and last item is empty, complete next thing, e.g. methods
				if (parts[parts.length - 1].equals(""))
				{
					// Reached e.g. for "getData " parsed as [getData, ""]. The method consumed its
					// token, and the trailing empty token is where the first parameter goes.
					if (currentMethod!= null && currentMethod.getAnnotation(Doc.class) != null)
					{
						// complete parameters for current Api
						List<String> param = completeParameters(currentMethod, parts);

						if (!param.isEmpty())
						{
							list.addAll(param);
							String tmp = parts[parts.length-1];
							// lastIndexOf("") is buffer.length(), so candidates go at the end,
							// e.g. 8 for "getData ".
							pos = buffer.lastIndexOf(tmp) + tmp.length();
						}
					}
					else if (currentMethod!= null && currentMethod.getAnnotation(SubApi.class) != null)
					{
						// complete next item for current Api, i.e. continue descent
						List<String> methods = completeSubService(currentApi);

						if (!methods.isEmpty())
						{
							list.addAll(methods);
							String tmp = parts[parts.length - 1];
							pos = buffer.lastIndexOf(tmp) + tmp.length();
						}
					}
					else if (currentMetaData != null)
					{
						// complete next item for current DynamicServiceApi, i.e. methods
						List<String> methods = completeDynamicSubServiceMethod("*", currentDynamicService, currentMetaData);
						if (!methods.isEmpty())
						{
							list.addAll(methods);
							String tmp = parts[parts.length - 1];
							pos = buffer.lastIndexOf(tmp) + tmp.length();
						}
					}
						
				}
				
				
				// we have a method call, but did not yet add params yet
				// is a data api call, complete parameter

				// otherwise, find the most specific API 
			
				else if (currentMethod != null && currentMethod.getAnnotation(Doc.class) != null)
				{
					// complete parameters for current Api
					List<String> param = completeParameters(currentMethod, parts);
			
					if (!param.isEmpty())
					{
						list.addAll(param);
						String tmp = parts[parts.length-1];
						// The token is non-empty here, so pos is where the partial parameter name
						// starts and the candidate replaces it.
						pos = tmp.equals("") ? buffer.length() - 1 : buffer.lastIndexOf(tmp);

					}
				}
				else
				{
					// no method has been chosen yet, need to find a method in current or any previous api
					// Note that the case of DynamicServiceApis (i.e. MetaData != null) is ambigious, 
					// in that the current item can be either a standard or a dynamic service. For the 
					// standard, a leave with additional method should be completed; for the dynamic services,
					// the complete parent should be presented. 
					List<String> methods = currentDynamicService == null ?
							completeMethod(parts[currentItem], currentApi) : new ArrayList<String>();
							// A selected dynamic service offers only its own methods. Otherwise
							// static methods (case-insensitive) and dynamic service names
							// (case-sensitive) of currentApi are mixed.
							if (currentMetaData != null && currentDynamicService == null)
								addDynamicServices(parts[currentItem], currentApi, methods);
							else if (currentDynamicService != null)
								addDynamicMethods(parts[currentItem], currentDynamicService, currentMetaData, methods);
							if (!methods.isEmpty())
							{
								list.addAll(methods);	
								// Start of the partial word, the position the completion contract
								// expects.
								pos = buffer.lastIndexOf(parts[currentItem]);
							}
						}
					}
					else
					{
						// we are in the middle of the procedure chain, complete parameters, if desired

						if (currentMethod != null && currentMethod.getAnnotation(Doc.class) != null)
						{
							// complete parameters for current Api
							List<String> param = completeParameters(currentMethod, parts);

							// Here a Doc method was resolved before the last token, so the later
							// tokens are its "-name value" pairs.
							if (!param.isEmpty())
							{
								list.addAll(param);
								String tmp = parts[parts.length-1];
								pos = tmp.equals("") ? buffer.length() : buffer.lastIndexOf(tmp);
							}
						}
					}

				}

			// perform the alpha sorting, the user expects
			// a sorted list no matter what the actual packaging is
			Collections.sort(list);
			// Sorted regardless of source. Method and service candidates carry a trailing space,
			// so accepting one starts the next token.
			return pos;
		}


		/**
		 * Matches methods that start with the specified prefix.
		 * 
		 * @param part
		 *            is the prefix to be used to match the candidate methods.
		 * @param currentInterface
		 *            is the Api class whose methods are matched.
		 * 
		 * @return a list of methods that match the specified prefix.
		 */
		protected List<String> completeMethod(String part, Class<?> currentInterface)
		{
			List<String> methods = new ArrayList<String>();

			// "*" means no prefix, i.e. list everything.
			if (part.equals("*"))
				part = "";

			// starting characters must only match any of the getters or setters
			// or methods
			if (currentInterface != null)
			{
				for (Method m : currentInterface.getMethods())
				{
					// Only methods annotated with Doc or SubApi are offered. getMethods includes
					// inherited public methods, and each annotated overload adds its own entry.
					if (m.getAnnotation(Doc.class) != null || m.getAnnotation(SubApi.class) != null)
						if (m.getName().toLowerCase().startsWith(part.toLowerCase()))
							methods.add(m.getName() + " ");
				}
			}

			return methods;
		}


		private void addDynamicServices(String part, Class<?> currentInterface, List<String> methods)
		{
			if (part.equals("*"))
				part = "";

			MetaData meta = metadata.getDynamicServiceMetadata(currentInterface);

			if (meta != null)
				for (MetaData.SubserviceMetaData smd : meta.subServices)
					if (smd.getServiceAccessName().startsWith(part))
						methods.add(smd.getServiceAccessName() + " ");

		}

		private void addDynamicMethods(String part, String serviceName, MetaData meta, List<String> methods)
		{
			if (meta != null)
				for (MetaData.MethodMetaData mmd : meta.methods)
				{
					// The service match is exact and the name prefix is case-sensitive.
					if (mmd.name.startsWith(part) && mmd.getServiceAccessName().equals(serviceName))
						methods.add(mmd.name + " ");
				}
		}

		/**
		 * Matches parameter for a given method descriptor (java.lang.reflect.Method).
		 * 
		 * @param method 
		 *            contains the Method from which the parameters are extracted and tab-completed.
		 * @param parts
		 *            The tokens of the buffer typed so far.
		 * 
		 * @return a list of parameter that match.
		 * 
		 *         This matching process is aware of completor metadata (Par annotations).
		 */
		protected List<String> completeParameters(Method method, String[] parts) {

			// Tokens from the method's first argument on, e.g. [getData, -limit, 1] with
			// currentItem 1 gives [-limit, 1].
			String shiftedParts[] = Arrays.copyOfRange(parts, currentItem, parts.length);

			List<String> res = new ArrayList<String>();
			List<Par> defParams = new ArrayList<Par>();
			Annotation paramAnnotations[][] = method.getParameterAnnotations();

			// Par values follow parameter order. Parameters without a Par are never offered.
			for (Annotation annotations[] : paramAnnotations)
				for (Annotation p: annotations)
					if (p instanceof Par)
						defParams.add((Par)p);


			if (defParams.size() == 0)
				return res;


			/* 
			 * we show the first param on every TAB if shiftedParts.size() is 0, e.g. first
			 * tab after method, afterwards the other parameters from the left to the right. 
			 * Note that the last string is not regarded, if not empty; this enables a user
			 * to immediately get the next parameter by pressing TAB instead of writing the
			 * space after finishing the last parameter. 
			 */
			if (shiftedParts.length == 0)
			{
				res.add("-" + defParams.get(0).name() + " ");
				return res;
			}

			/* 
			 * even or odd number of string parts provided; this indicates whether we're currently
			 * writing something for a param (odd) or waiting for a new one (even).
			 */
			if (shiftedParts.length%2 != 0)
			{
				// find missing params
				ArrayList<String> missingParams = new ArrayList<String>();
				// Every token before the last is compared after dropping its first character,
				// values included. Only the last token can be empty, so substring(1) has a
				// character to drop.
				for (Par current : defParams)
				{
					boolean found = false;
					for (int j = 0; j < shiftedParts.length-1; j++)
						if (shiftedParts[j].substring(1).equals(current.name()))
							found = true;

					if (!found)
						missingParams.add("-" + current.name());
				}

				if (missingParams.size() == 0)
					return res;

				// if current token is empty, we start typing the first missing param
				if (shiftedParts[shiftedParts.length-1].equals(""))
					res.add(missingParams.get(0) + " ");
				else 
				{
					// Partial names get no trailing space, unlike the first-missing case. E.g.
					// "-f" with missing [-limit, -format] offers "-format".
					for (String s : missingParams)
						if (s.startsWith(shiftedParts[shiftedParts.length-1]))
							res.add(s);
				}
			}
			else // complete value of one of the params, we have a custom completor
			{
				// shiftedParts.length-2 names the parameter whose value is being typed. A
				// completor of "NULL" means no custom completor.
				for (Par p: defParams)
					if (p.name().equals(shiftedParts[shiftedParts.length-2].substring(1)) 
							&& !p.completor().equals("NULL"))
					{
						try {
							@SuppressWarnings("unchecked")
							Class<? extends ParamCompletor> cplClass = 
							(Class<? extends ParamCompletor>) Class.forName(p.completor());
							// A fresh instance is made per TAB, so the class needs an accessible
							// no-argument constructor. Its list is returned as is.
							ParamCompletor completor = cplClass.newInstance();
							completor.init();

							return completor.completeParam(p, shiftedParts[shiftedParts.length-1]);
						} catch (Exception ignore) {
							// Any failure, including an unknown class or an init error, is only
							// logged at debug level. Completion then falls back to the next
							// matching Par or an empty list.
							logger.debug("Error using custom completor: " + ignore.getMessage());
						}
					}
			}
			return res;
		}

		/**
		 * Complete the following sequence of Api descents, e.g. '&lt;method&gt;.' call, where 
		 * &lt;method&gt; returns Api 
		 * 
		 * @param currentApi
		 *            Api which methods should be completed
		 * @return list of alternatives, i.e. continuing method chain
		 */
		protected List<String> completeSubService(Class<?> currentApi)
		{
			return completeMethod("*", currentApi);
		}

		protected List<String> completeDynamicSubServiceMethod(String part, String serviceName, MetaData meta)
		{
			if (part.equals("*"))
				part = "";

			List<String> methods = new ArrayList<String>();

			// Null metadata or a null method list yields no candidates.
			if (meta == null || meta.methods == null)
				return methods;

			for (MetaData.MethodMetaData mmd : meta.methods)
				if (mmd.getServiceAccessName().equals(serviceName) && mmd.name.startsWith(part))
					methods.add(mmd.name + " ");
	
			return methods;
		}



		/**
		 * Parses the buffer and separates it at spaces outside of quotes.
		 * 
		 * E.g. command mymethod foo bar becomes [mymethod, foo, bar]
		 * 
		 * @param buffer to be parsed
		 * @return array of buffer parts (substrings)
		 */
		protected String[] parseBuffer(String buffer)
		{
			List<String> res = new ArrayList<String>();

			// s is the token start. e collects the end offset: minus one per closing quote, plus
			// the space index, so quotes are cut from both ends.
			int s = 0;
			int e = 0;
			boolean quotedCommand = false;
			for (int i = 0; i < buffer.length(); i++)
			{

				// complete quoted command
				if (buffer.charAt(i) == '"')
				{
					if (!quotedCommand)
						s++;
					else
						e--;

					quotedCommand = !quotedCommand;
				}

				// E.g. `a "b c" d` gives [a, b c, d]; the space inside the quotes does not split.
				if (!quotedCommand && buffer.charAt(i) == ' ')
				{
					e += i;
					// eliminate double spaces from the split
					if (e > s)
						res.add(buffer.substring(s,e));

					s = i + 1;
					e = 0;
				}
			}
			/*
			 * add the last string chunk as separate substring, if not consisting only
			 * of white spaces. Trailing spaces are added as empty token.
			 */
			e += buffer.length();
			// Empty chunks are dropped, so double spaces and empty quotes yield no token.
			if (e > s)
				res.add(buffer.substring(s, e));
			// A trailing space adds one empty token, e.g. "a " gives [a, ""], marking the start of
			// the next item. An all-space buffer gives [].
			if (buffer.endsWith(" ") && res.size() > 0)
					res.add("");
						
			return res.toArray(new String[res.size()]);
		}


		/**
		 * Descends the Api along the parsed parts, starting at {@code currentItem}. Updates
		 * currentItem, currentMethod, currentDynamicService and currentMetaData on the way.
		 * 
		 * @param parts the parsed buffer parts
		 * @param currentApiIfc the current Api, e.g. for searching custom provided Api information 
		 * @return Api class of most specific object
		 */
		protected Class<?> descendApi(String[] parts, Class<?> currentApiIfc)
		{			
			// Dynamic service names are checked first, so a service shadows a method of the same
			// name. The last token is never resolved as a method, since it may be a partial word,
			// but an exact service name is still consumed.
			String currentMethodName = parts[currentItem];

			// search dynamic services if meta information is there
			MetaData metaData = metadata != null ?
					metadata.getDynamicServiceMetadata(currentApiIfc) : null;
			if (metaData != null)
			{
				this.currentMetaData = metaData;
				for (MetaData.SubserviceMetaData smd : metaData.subServices)
					if (smd.getServiceAccessName().equals(currentMethodName))
					{
						this.currentMethod = null;
						this.currentDynamicService = smd.getServiceAccessName();
						// Descent stops at a dynamic service. Its methods are then looked up
						// through currentMetaData, not through a class.
						currentItem++;
						return currentApiIfc;
					}
			}

			if (currentItem == parts.length - 1)
				return currentApiIfc;

			// Exact, case-sensitive match. The first method with that name wins, in getMethods
			// order, which is unspecified.
			for (Method m : currentApiIfc.getMethods())
				if (m.getName().equals(currentMethodName))
				{
					// found a leave in the Api, so we return
					currentItem++;
					// make current dynamic service and metadata null in order to 
					// evaluate descent elements in the next step
					this.currentMethod = m;
					this.currentDynamicService = null;
					this.currentMetaData = null;

					// descend API in case method is a Sub-API 
					if (m.getAnnotation(SubApi.class) != null)
					{
						// The next token is resolved against the sub-API's return type.
						return descendApi(parts, m.getReturnType());
					}
					return currentApiIfc;

				}

			// An unknown name leaves currentItem on that token, so complete() sees it is not the
			// last item.
			return currentApiIfc;
		}
	}
