// Products of Products.json; a DELETE of a product that is not there answers 404, as OData has it (the mock server answers 204)
module.exports = {
    async removeEntry(keys, request) {
        if (!(await this.base.hasEntry(keys, request))) {
            this.throwError('Not Found', 404, { error: { code: '404', message: "Resource not found for the segment 'Products'." } });
        }
        return this.base.removeEntry(keys, request);
    }
};
