/*
 * Contract for turning a capability spec and mint context into a rendered item.
 */
package ke.ric.minting;

import ke.ric.nexo.ItemCapabilitySpec;
import ke.ric.nexo.MintContext;

public interface MintRenderer {
    RenderedMintItem render(ItemCapabilitySpec spec, MintContext context);
}
