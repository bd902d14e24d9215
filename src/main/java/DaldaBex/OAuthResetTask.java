/*
 * Resets the connection's OAuth provider as the command's reset options direct. When the target is
 * CREDENTIALS, it walks the task node chain and resets each credential node. A node that fails is
 * logged and skipped, and the task still returns status 0.
 */
package DaldaBex;

class OAuthResetTask extends OAuthTask
{
	@Override
	protected TaskResult execute() throws Exception
	{
		ResetOptions	options		= command.getResetOptions();
		OAuthProvider	provider	= ((ConnectionSettings) settings).getOAuthProvider();

		if (provider != null)
		{
			// resetAll wins; tokens alone are reset only when resetAll is false.
			if (options.isResetAll())
			{
				provider.resetAll();
			}
			else if (options.isResetTokens())
			{
				provider.resetTokens();
			}
		}

		// Matched case-insensitively, and checked even when no provider exists.
		if (StringUtils.equalsIgnoreCase(options.getTarget(), "CREDENTIALS"))
		{
			// reset every credential node in the chain.
			TaskNode	node	= firstNode();

			while (node != null)
			{
				if (node instanceof CredentialNode)
				{
					try
					{
						((CredentialNode) node).reset();
						if (provider != null && provider instanceof CredentialOAuthProvider) {
							provider.resetTokens();
						}
					}
					catch (Exception ex)
					{
						// Logged per node, so the rest of the chain is still reset.
						session.log(2,
								LogCategory.AUTH,
								MessageFormatter.format("Parameter: {0}", new Object[]
								{
										"ResetOAuth failed. Error:" + StringUtils.describe(ex)
								}));
					}
				}

				// This sits outside the try, so the walk advances even after a failure.
				node	= node.next();
			}
		}

		return new TaskResultBuilder(session, null).setStatus(0).build();
	}
}
