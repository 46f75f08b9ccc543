// Stands in for the app's server: runs parse-server (from npm) on PostgreSQL on loopback with the
// configuration the Android client needs, then creates the schema and seed rows (seed.js) before
// /parse/health reports ok. Started in the background by start.sh.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const seed = require('./seed');

process.chdir(__dirname); // the files adapter stores under ./files

const PORT = 1337;
const MOUNT = '/parse';
const SERVER_URL = 'http://127.0.0.1:' + PORT + MOUNT;

const config = {
	databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse',
	appId: 'YOUR_PARSE_APP_ID', // ParseConstants' app id
	clientKey: 'YOUR_PARSE_CLIENT_KEY', // ParseConstants' client key
	masterKey: 'local-master-key',
	serverURL: SERVER_URL,
	publicServerURL: SERVER_URL,
	appName: 'app',
	cloud: path.join(__dirname, 'cloud', 'main.js'),
	// Other users are read by inboxes, friend lists, searches and includes.
	enforcePrivateUsers: false,
	// Email not hidden (see main() too).
	protectedFields: { _User: { '*': [] } },
	// Every class and column is created by seed.js; the client may not add classes.
	allowClientClassCreation: false,
	// Seed rows keep the fixed objectIds the client names; clients still omit objectId.
	allowCustomObjectId: true,
	filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'app' }),
	// The old sign-up screen uploads a profile photo before the user exists.
	fileUpload: { enableForPublic: true },
	verifyUserEmails: false,
	emailAdapter: {
		// Nothing leaves the machine: mails are only logged.
		sendMail: (options) => {
			console.log('[mail] to ' + options.to + ': ' + options.subject + '\n' + options.text);
			return Promise.resolve();
		},
	},
	logsFolder: null,
	logLevel: 'warn',
};

async function main() {
	let ready = false;
	const server = new ParseServer(config);
	// parse-server merges its default (email hidden) into protectedFields; the client queries and
	// reads other users' email (sign-in and password reset by email, the sign-up check), so the
	// merged list is emptied again.
	server.config.protectedFields._User['*'] = [];
	await server.start();
	const app = express();
	// /parse/health answers ok only once the schema and seed rows are in place.
	app.use(MOUNT + '/health', (req, res, next) => {
		if (ready) {
			return next();
		}
		res.status(503).set('Retry-After', '1').json({ status: 'seeding' });
	});
	app.use(MOUNT, server.app);
	await new Promise((resolve, reject) => {
		app.listen(PORT, '127.0.0.1', resolve).on('error', reject);
	});
	await seed.run(SERVER_URL, config);
	ready = true;
	console.log('parse-server ready at ' + SERVER_URL);
}

main().catch((e) => {
	console.error('parse-server failed to start:', e);
	process.exit(1);
});
