// The stand-in's function import TopProducts(MinPrice): the products priced at MinPrice or more, dearest first
module.exports = {
    async executeAction(action, data, keys) {
        const products = await this.base.getEntityInterface('Products');
        const min = Number((data && data.MinPrice) ?? keys.MinPrice ?? 0);
        return (await products.fetchEntries({})).filter((p) => Number(p.Price) >= min).sort((a, b) => b.Price - a.Price);
    }
};
